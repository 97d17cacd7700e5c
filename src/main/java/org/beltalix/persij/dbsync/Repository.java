/*
 * Keeps an in-memory list of the rows of one annotated entity class's table and writes edits back.
 * The constructor reads the class's annotations to find the table name, the single int primary key
 * and the foreign-key fields, and creates the table if the connector reports it missing.
 * loadAllObjects builds one instance per row by reflection, fills List fields marked
 * ForeignKeyCollection through other repositories' resolveForeignKey, and wraps each instance in a
 * RepositoryObject that snapshots its values. detectChanges, saveChanges, undoChanges and delete
 * all act on that list, so they only see objects loaded or created through this repository; the
 * shared Context supplies the other repositories.
 */
package org.beltalix.persij.dbsync;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beltalix.baseio.database.DatabaseConnector;
import org.beltalix.baseio.database.query.interfaces.QueryProvider;

/**
 * T needs a no-argument constructor that Class.newInstance can call, since loadAllObjects and
 * createNew build instances that way.
 */
public class Repository<T> {
    
    private static final Logger logger = Logger.getLogger("org.beltalix.persij");
    
    /**
     * Set true only after loadAllObjects has built every row without an exception; an empty result
     * map leaves it false, so the next call queries the table again.
     */
    protected boolean isLoaded = false;
    protected final Context context;
    protected final Class<T> clazz;
    protected final String tableName;
    /**
     * The one field that passes selectPrimaryKeyField's checks: it carries DBPrimaryKey and
     * DBField, is of type int, and is not a foreign key.
     */
    protected final Field primaryKey;
    /**
     * Keyed by the DBForeignKey target class, so if two fields point at the same class only one of
     * them is kept, depending on reflection order.
     */
    protected final Map<Class, Field> foreignKeys;
    protected final DatabaseConnector dbConnector;
    
    /**
     * Wrappers for every loaded or created entity; change detection, save, undo and delete all go
     * through this list.
     */
    protected List<RepositoryObject<T>> objects = new ArrayList<>();
    
    public Repository(Class<T> clazz, Context context, DatabaseConnector dbConnector) 
            throws MissingTableMappingException, MultiplePrimaryKeyException, MissingPrimaryKeyException {
        this.clazz = clazz;
        this.context = context;
        this.dbConnector = dbConnector;
        
        // A class without the DBTable annotation cannot be mapped, so construction stops here
        // before any reflection on its fields.
        DBTable dbtbl = clazz.getAnnotation(DBTable.class);
        
        if(dbtbl == null) {
            
            logger.log(Level.WARNING, "TableMapping missing");
            throw new MissingTableMappingException();
        }
        
        tableName = dbtbl.dbTableName();
        // selectPrimaryKeyField throws when two fields qualify and returns null when none does;
        // the null case becomes MissingPrimaryKeyException just below.
        primaryKey = selectPrimaryKeyField();
        
        if(primaryKey == null) {
            logger.log(Level.WARNING, "PrimaryKey missing");
            throw new MissingPrimaryKeyException();
        }
        
        // Both the primary key and the foreign keys must be known before createTableStructure
        // runs, because it writes constraints for them.
        foreignKeys = initForeignKeys(clazz);
        
        // Runs only for a missing table; an existing table is used as it is, and its columns are
        // not compared with the class's fields.
        if(!dbConnector.checkTableExistence(tableName)) {
            
            createTableStructure();
        }
    }
    
    /**
     * Builds and runs one CREATE TABLE statement from the DBField annotations. For table user with
     * an int key id and a String name the text is "CREATE TABLE user(id <type> NOT NULL
     * AUTO_INCREMENT,name <type> NOT NULL,CONSTRAINT pk_userID PRIMARY KEY(id))" followed by the
     * provider's engine clause, where each <type> comes from getDBType.
     */
    private void createTableStructure() {
        
        QueryProvider qp = dbConnector.getQueryProvider();
        StringBuilder query = new StringBuilder("CREATE TABLE ");
        query.append(tableName);
        query.append("(");
        
        Field[] fields = clazz.getDeclaredFields();
        DBField dbf;
        DBPrimaryKey dbpk;
        
        // Each mapped column ends with a comma, so the primary-key constraint appended after the
        // loop always follows a comma and needs none of its own.
        for(Field f: fields) {
            
            dbf = f.getAnnotation(DBField.class);
            
            if(dbf != null) {

                dbpk = f.getAnnotation(DBPrimaryKey.class);
                
                query.append(dbf.name());
                query.append(" ");            
                query.append(qp.getDBType(f.getType()));
                // Every column is declared NOT NULL; only the primary-key column also gets
                // AUTO_INCREMENT.
                query.append(" NOT NULL");

                if(dbpk != null) {
                    
                    query.append(" AUTO_INCREMENT");
                }
                query.append(",");
            }
        }
        
        query.append("CONSTRAINT pk_");
        query.append(tableName);
        query.append("ID PRIMARY KEY(");
        query.append(primaryKey.getAnnotation(DBField.class).name());
        query.append(")");
        
        Set<Class> fKeys = foreignKeys.keySet();
        Repository r;
        // Adds one constraint per foreign-key target; a field pointing at table group from table
        // user gives ",CONSTRAINT fk_groupuser FOREIGN KEY(<column>) REFERENCES group(<its key>)
        // ON UPDATE CASCADE ON DELETE CASCADE".
        for(Class c: fKeys) {

            // The length is saved before this constraint so that a failure partway through can cut
            // the half-written clause back off.
            int length = query.length();
            try {
                // The target's repository supplies its table name and primary-key column; if
                // getting it or reading its annotations throws, only this constraint is dropped
                // and a warning logged, and the table is still created.
                r = context.getRepository(c);

                query.append(",CONSTRAINT fk_");
                query.append(r.tableName);
                query.append(tableName);
                query.append(" FOREIGN KEY(");
                
                query.append(foreignKeys.get(c).getAnnotation(DBField.class).name());
                query.append(") REFERENCES ");
                query.append(r.tableName);
                query.append("(");

                query.append(r.getPrimaryKey().getAnnotation(DBField.class).name());
                query.append(") ON UPDATE CASCADE ON DELETE CASCADE");
            } catch(Exception ex) {
                
                query.setLength(length);
                logger.log(Level.WARNING, "Cant't create foreignKey for "+c.getName()+"(repository is missing)");
            }
        }
        
        // Closes the column list; the engine clause from the query provider follows directly after
        // the parenthesis.
        query.append(")");
        query.append(qp.getTableEngine());

        dbConnector.executeUpdate(query.toString());
    }
    
    /**
     * detect and return the PrimaryKey-Field
     * 
     * @throws org.beltalix.persij.dbsync.MultiplePrimaryKeyException
     */
    private Field selectPrimaryKeyField()
            throws MultiplePrimaryKeyException {
        
        // Fields that carry DBPrimaryKey but lack DBField, are not int, or are also foreign keys
        // are logged and skipped, not rejected, so they neither count as the key nor trigger the
        // multiple-key error.
        Field pKey = null;
        Field[] fields = clazz.getDeclaredFields();
        
        DBPrimaryKey dbpk;
        DBField dbf;
        
        for(Field f: fields) {
            
            dbpk = f.getAnnotation(DBPrimaryKey.class);

            if(dbpk != null) {
                
                dbf = f.getAnnotation(DBField.class);
                
                if(dbf == null){
                    
                    logger.log(Level.WARNING, "PrimaryKey "+f.getName()+" is missing a Database-Mapping");
                } else {
                    
                    if(f.getType() != int.class) {
                        
                        logger.log(Level.WARNING, "PrimaryKey "+f.getName()+" has to be an int");
                    } else {
                        
                    	if(f.getAnnotation(DBForeignKey.class) == null) {
                    		
	                        // Only a second field that passes every check throws; the first one
	                        // found is kept in pKey.
	                        if(pKey != null) {
	                            
	                            logger.log(Level.WARNING, "There can't be multiple PrimaryKeys");
	                            throw new MultiplePrimaryKeyException();
	                        }
                        
	                        pKey = f;
                    	} else {
                    		
                    		logger.log(Level.WARNING, "PrimaryKey "+f.getName()+" can't be a foreign key...");
                    	}
                    }
                }                
            }
        }
        
        return pKey;
    }
    
    /**
     * Package access lets other repositories read this key when building foreign-key constraints
     * and resolving references.
     */
    final Field getPrimaryKey() {
        
        return primaryKey;
    }
    
    public final boolean isLoaded() {
        
        return isLoaded;
    }
    
    /**
     * detect and return the ForeignKey-Fields
     */
    private Map<Class, Field> initForeignKeys(Class<T> clazz) {
        
    	// Unlike the primary key, foreign-key fields get no DBField or type check here; every
    	// field with DBForeignKey is recorded under its target class.
    	Map<Class, Field> fKeys = new HashMap<>();
        Field[] fields = clazz.getDeclaredFields();
        
        DBForeignKey dbfk;
        for(Field f: fields) {
            
            dbfk = f.getAnnotation(DBForeignKey.class);
            
            if(dbfk != null) {
                
            	fKeys.put(dbfk.target(), f);
            }
        }
        
        return fKeys;
    }
    
    /**
     * Returns at once if already loaded; otherwise empties the list and rebuilds it from a full
     * SELECT of the table.
     */
    public final void loadAllObjects() {
        
        if(isLoaded)
            return;
        
        objects.clear();
        
        // The result maps each column name to that column's values in row order, so row i is
        // element i of every list.
        Map<String, List<Object>> values = dbConnector.executeQuery(dbConnector.getQueryProvider()
                    .createSelectQuery().from(tableName).toString());
        
        if(!values.isEmpty()) {
            
            try {
                
                Map<String, Field> reflectedFields = new HashMap<>();
                Map<Field, Repository> foreignKeyFields = new HashMap<>();
                
                Field[] fields = clazz.getDeclaredFields();
                
                DBField dbf;
                
                // Collects DBField fields by column name for filling, and List fields with
                // ForeignKeyCollection together with the repository of their target; a field with
                // both annotations is treated only as a column.
                for(Field f: fields) {
                    
                    dbf = f.getAnnotation(DBField.class);
                
                    if(dbf != null) {

                        f.setAccessible(true);
                        reflectedFields.put(dbf.name(), f);
                    } else {
                    	
                    	ForeignKeyCollection fkc = f.getAnnotation(ForeignKeyCollection.class);
                    	
                        if(fkc != null) {
                            
                            // isAssignableFrom(List.class) accepts a field typed List or a
                            // supertype such as Collection or Object, since a List can be stored
                            // in it.
                            if(f.getType().isAssignableFrom(List.class)) {

                                f.setAccessible(true);
                                foreignKeyFields.put(f, context.getRepository(fkc.target()));
                            } else {
                            	
                            	logger.log(Level.WARNING, "ForeginKeyCollection "+f.getName()+" has to be a List");
                            }
                        }
                    }
                }
                
                Set<String> keySet = values.keySet();
                // The row count comes from the first column's list; for {id=[1,2], name=[a,b]}
                // size is 2 and two objects are built.
                int size = 0;
                
                if(!values.values().isEmpty()) {
                    
                    size = values.values().iterator().next().size();
                }
                
                RepositoryObject<T> ro;
                T object;
                for(int i= 0; i<size; i++) {
                    
                    object = clazz.newInstance();
                    
                    // Result columns with no DBField of the same name are skipped, and fields with
                    // no matching column keep their default values.
                    for(String s: keySet) {
                        
                        Field f = reflectedFields.get(s);
                        
                        if(f != null) {
                            
                            // Field.set unboxes the stored value, so each column value must fit
                            // the field's type, or the exception ends the load through the catch
                            // below.
                            f.set(object, values.get(s).get(i));
                        }
                    }
                    
                    Set<Field> fKeys = foreignKeyFields.keySet();
                    
                    // These lists are filled after the column values because the other repository
                    // matches rows against this object's primary key, which must already be set.
                    for(Field f : fKeys) {
                    	
                    	f.set(object, foreignKeyFields.get(f).resolveForeignKey(clazz, object));
                    }
                    
                    // setOriginalValues runs only after every field is set, so the snapshot holds
                    // the loaded state and detectChanges reports nothing until the caller edits
                    // the object.
                    ro = new RepositoryObject<>(object, primaryKey, tableName);
                    
                    ro.setOriginalValues();
                    
                    objects.add(ro);
                }
                
                isLoaded = true;
            } catch(Exception ex) {
                
                // Any reflection or conversion failure ends the whole load; objects added before
                // it stay in the list while isLoaded goes back to false.
                logger.log(Level.WARNING, "Can't load "+tableName, ex);
                isLoaded = false;
            }
        }
    }
    
    /**
     * Reads the table's next AUTO_INCREMENT value and puts it in the primary key, so the object
     * holds the id the inserted row should get; once the insert is done, the id it got replaces
     * that guess. Returns null if any step throws.
     */
    public final T createNew() {
        
        T instance;
        try {
            // MySQL-style query against information_schema for the current schema; the code
            // expects the value back as a BigInteger under the key AUTO_INCREMENT.
            Map<String, List<Object>> tableInfo = dbConnector.executeQuery("SELECT Auto_increment FROM information_schema.tables WHERE table_name='"+tableName+"' AND table_schema = DATABASE()");
            int nextId = ((BigInteger)tableInfo.get("AUTO_INCREMENT").get(0)).intValue();
            
            instance = clazz.newInstance();
            // The key field may be private and loadAllObjects may not have run yet, so access is
            // granted here before the write.
            primaryKey.setAccessible(true);
            primaryKey.set(instance, nextId);
            
            // Same ForeignKeyCollection scan as in loadAllObjects; for a new object the lists are
            // resolved against its guessed key, so they only hold rows already pointing at that
            // id.
            Map<Field, Repository> foreignKeyFields = new HashMap<>();
            Field[] fields = clazz.getDeclaredFields();
            for(Field f: fields) {
                
                ForeignKeyCollection fkc = f.getAnnotation(ForeignKeyCollection.class);
                if(fkc != null) {

                    if(f.getType().isAssignableFrom(List.class)) {

                        f.setAccessible(true);
                        foreignKeyFields.put(f, context.getRepository(fkc.target()));
                    } else {

                        logger.log(Level.WARNING, "ForeginKeyCollection "+f.getName()+" has to be a List");
                    }
                }
            }

            Set<Field> fKeys = foreignKeyFields.keySet();

            for(Field f : fKeys) {

                f.set(instance, foreignKeyFields.get(f).resolveForeignKey(clazz, instance));
            }
            
            RepositoryObject<T> ro = new RepositoryObject<>(instance, primaryKey, tableName);
            
            // Added to the list before the insert is issued, so later save, undo and delete calls
            // on this repository reach it.
            objects.add(ro);
            
            // create leaves out the primary-key column, so the database assigns the id itself.
            ro.create(dbConnector);
            // The WHERE on ROW_COUNT() returns a row only when the last statement changed rows;
            // the id is again expected as a BigInteger.
            List<Object> insertedId = dbConnector.executeQuery("SELECT LAST_INSERT_ID() AS id FROM DUAL WHERE ROW_COUNT() > 0").get("id");
            if(insertedId != null)
                primaryKey.set(instance, ((BigInteger)insertedId.get(0)).intValue());
            // The snapshot is taken after the final id is written; because
            // RepositoryObject.detectChanges puts a changed primary key back to its snapshot
            // value, an earlier snapshot would revert the real id to the guess.
            ro.setOriginalValues();
        } catch(Exception ex) {
            
            // The wrapper may already be in the tracked list by now, yet the caller gets null.
            instance = null;
            
            logger.log(Level.WARNING, "can't create new "+clazz.getName());
        }
                
        return instance;
    }
    
    /**
     * Matches by equals, so with an overridden equals an equal but different instance also
     * matches; only the first match is deleted, and an object not in the list is ignored.
     */
    public final void delete(T object) {
        
        try {
            Iterator<RepositoryObject<T>> iterator = objects.iterator();
            RepositoryObject<T> ro;

            while(iterator.hasNext()) {

                ro = iterator.next();

                if(ro.getObject().equals(object)) {

                    // Queues the DELETE by primary key before dropping the wrapper from the list;
                    // RepositoryObject.delete logs its own failures.
                    ro.delete(dbConnector);
                    iterator.remove();                    
                    return;
                }
            }
        } catch(Exception ex) {

            logger.log(Level.WARNING, "Can't delete "+object.getClass().getName(), ex);
        }                
    }
    
    /**
     * Checks every object instead of stopping at the first change, because each check also records
     * the changed fields that saveChanges and undoChanges can use without detecting again.
     */
    public final boolean detectChanges() {
        
        boolean hasChanges = false;
        
        for(RepositoryObject o: objects) {
            
            if(o.detectChanges())
                hasChanges = true;
        }
        
        return hasChanges;
    }
    
    public final int saveChanges() {
        
        return saveChanges(true);
    }
    
    /**
     * With detectChanges false only fields recorded by an earlier detection are written; the
     * result counts objects, not fields.
     */
    public final int saveChanges(boolean detectChanges) {
        
        int savedChangesCount = 0;
        
        for(RepositoryObject o: objects) {
            
            if(o.saveChanges(dbConnector, detectChanges))
                savedChangesCount++;
        }
        
        return savedChangesCount;
    }
    
    public final int undoChanges() {
        
        return undoChanges(true);
    }
    
    /**
     * Returns how many objects were reset to their last snapshot; with false, only changes
     * detected earlier are undone.
     */
    public final int undoChanges(boolean detectChanges) {
        
        int undoneChangesCount = 0;
        
        for(RepositoryObject o: objects) {
            
            if(o.undo(detectChanges))
                undoneChangesCount++;
        }
        
        return undoneChangesCount;
    }
    
    public final List<T> getChanged() {
        
        return getChanged(true);
    }
    
    /**
     * With true each object is compared again and its record of changed fields updated; with false
     * the last recorded result is used, which misses edits made since.
     */
    public final List<T> getChanged(boolean detectChanges) {
        
        List<T> changed = new ArrayList<>();
        
        if(detectChanges) {
            
            for(RepositoryObject<T> o: objects) {

                if(o.detectChanges()) {

                    changed.add(o.getObject());
                }
            }
        } else {
            
            for(RepositoryObject<T> o: objects) {

                if(o.hasChanges())
                    changed.add(o.getObject());
            }
        }
        
        return changed;
    }
    
    /**
     * Returns a new list, so adding or removing items in it does not change what this repository
     * tracks.
     */
    public final List<T> getAll() {
        
        List<T> values = new ArrayList<>();
        
        for(RepositoryObject<T> o: objects)     
            values.add(o.getObject());
        
        return values;
    }
    
    /**
     * Called on the repository that holds the referencing rows: returns every object here whose
     * foreign-key field pointing at referenzClazz equals the primary key read from object. With
     * posts pointing at users, the post repository given user 7 returns the posts whose
     * foreign-key field holds 7.
     */
    @SuppressWarnings("unchecked")
	public final List<T> resolveForeignKey(Class referenzClazz, Object object) 
    	throws MissingRepositoryException {
    	
    	// Loads this repository first, since the match runs over its tracked list.
    	if(!isLoaded)
    		loadAllObjects();
    	
        Repository r = context.getRepository(referenzClazz);
        
        if(r != null) {
            
            // Null when no field here points at referenzClazz; that case, like any exception while
            // reading the key, falls through to the warning and a null result.
            Field fKeyField = foreignKeys.get(referenzClazz);
            
            if(fKeyField != null) {
                
                try {
                	
                    List<T> values = new ArrayList<>();
                    
                    // The key is read with the referenced repository's primary-key field, so
                    // object has to be an instance of referenzClazz.
                    Field pKeyField = r.getPrimaryKey();
                    pKeyField.setAccessible(true);
                    
                    Object pkey = pKeyField.get(object);
                    
                    for(RepositoryObject<T> o : objects) {
                    	
                    	if(o.hasForeignKeyTo(fKeyField, pkey))
                    		values.add(o.getObject());
                    }
                    
                    return values;
                } catch (Exception ex) {}
            }
            
            logger.log(Level.WARNING, "can't resolve foreignKey for "+referenzClazz.getName());
            return null;
        } else {
            
            // Reached only when the context returns no repository for referenzClazz.
            throw new MissingRepositoryException();
        }
    }
}
