/*
 * Wraps one entity for a Repository and tracks its edits against a snapshot. setOriginalValues
 * copies every DBField value into originalValues; detectChanges compares the current values with
 * that copy and appends differing fields to changedFields, which hasChanges, undo and saveChanges
 * then read. saveChanges sends an UPDATE of just those columns keyed by the primary key, create an
 * INSERT of every column except the key, and delete a DELETE by key, each through the connector's
 * asynchronous update call. Until setOriginalValues has run the snapshot is empty, so no change
 * can be detected.
 */
package org.beltalix.persij.dbsync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beltalix.baseio.database.DatabaseConnector;
import org.beltalix.baseio.database.query.SQLWhere;
import org.beltalix.baseio.database.query.enums.WhereOperator;
import org.beltalix.baseio.database.query.interfaces.UpdateQuery;

public final class RepositoryObject<T> {
    
    private static final Logger logger = Logger.getLogger("org.beltalix.persij");
    
    private final T object;
    
    /**
     * Holds boxed copies of primitive values and new copies of Strings, so later edits to the
     * object do not alter the baseline.
     */
    private HashMap<Field, Object> originalValues = new HashMap<>();
    /**
     * Fields found changed by detection; emptied by undo, saveChanges and setOriginalValues.
     */
    private LinkedList<Field> changedFields = new LinkedList<>();
    private final Field primaryKey;
    private final String tableName;
    
    public RepositoryObject(T object, Field primaryKey, String tableName) {
        
        this.object = object;
        this.primaryKey = primaryKey;
        this.tableName = tableName;
    }
    
    final T getObject() {
        
        return object;
    }
    
    final Field getPrimaryKey() {
        
        return primaryKey;
    }
    
    /**
     * Resets the baseline to the current values and forgets recorded changes; the repository calls
     * it after loading, after an insert, and saveChanges calls it after each save.
     */
    final void setOriginalValues() {
        
        originalValues.clear();
        changedFields.clear();
        
        Field[] fields = object.getClass().getDeclaredFields();
        DBField dbf;
        
        for(Field f: fields) {
            
            dbf = f.getAnnotation(DBField.class);
           
            try {
                
                if(dbf != null) {
                    
                    f.setAccessible(true);
                    // A field whose type getFieldValueClone cannot copy, or whose read fails, is
                    // logged and left out of the snapshot, so edits to it are never detected.
                    originalValues.put(f, getFieldValueClone(f));
                }
            } catch (Exception ex) {
                 
                logger.log(Level.WARNING, "Error while saving original value for "+dbf.name(), ex);
            }            
        }
    }
    
    /**
     * Return an Object should represent a clone of the field
     * for primary fields it can be a reference,
     * for others a real clone
     */
    private Object getFieldValueClone(Field f) 
            throws UnsupportedFieldTypeException, IllegalArgumentException, IllegalAccessException {
        
        Class type = f.getType();
        
        // Primitive reads are autoboxed and so compare by value in detectChanges; a String is
        // copied with new String, which throws on null.
        if(type == int.class) {
            
            return f.getInt(object);
        } else if(type == String.class) {
            
            return new String((String)f.get(object));
        } else if(type == double.class) {
            
            return f.getDouble(object);
        } else if(type == boolean.class) {
            
            return f.getBoolean(object);
        } else if(type == float.class) {
            
            return f.getFloat(object);
        } else if(type == short.class) {
            
            return f.getShort(object);
        } else if(type == long.class) {
            
            return f.getLong(object);
        } else if(type == char.class) {
            
            return f.getChar(object);
        } else if(type == byte.class) {
            
            return f.getByte(object);
        } else {
            
            // Reached for every other type, including wrapper classes such as Integer and any
            // object field.
            throw new UnsupportedFieldTypeException(type.getName()+" isn't supported!");
        }
    }
    
    final boolean hasChanges() {
        
        return !changedFields.isEmpty();
    }
    
    /**
     * Only fields in the snapshot are checked; foreign-key fields are skipped, and an edited
     * primary key is put back to its snapshot value instead of being recorded.
     */
    final boolean detectChanges() {
        
        Set<Field> fields = originalValues.keySet();
        
        for(Field f : fields) {
            
            try {
                
                if(f.getAnnotation(DBForeignKey.class) == null) {
                
                    // The snapshot value is on the left, so a current value of null counts as
                    // changed rather than throwing.
                    if(!originalValues.get(f).equals(f.get(object))) {

                        if(f.getAnnotation(DBPrimaryKey.class) == null) {

                            changedFields.add(f);
                        } else {

                            logger.log(Level.WARNING, "NEVER MODIFY A PRIMARY-KEY!");

                            try {

                                // This reset is why the snapshot has to hold the final id before
                                // any detection runs.
                                f.set(object, originalValues.get(f));
                            } catch (Exception ex) {

                                logger.log(Level.WARNING, "Can't undo pkey...", ex);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                
                logger.log(Level.WARNING,"Error while detecting changes", ex);
            }
        }
        
        return hasChanges();
    }
    
    /**
     * With detectChanges false only changes found by an earlier call are reset; returns true
     * whenever changes were recorded, even if restoring one of them failed.
     */
    final boolean undo(boolean detectChanges) {
        
        if(detectChanges)
            detectChanges();
        
        if(hasChanges()) {
            
            for(Field f : changedFields) {
                
                try {
                    
                    f.set(object, originalValues.get(f));
                } catch (Exception ex) {
                    
                    logger.log(Level.WARNING, "Error while undoing changes", ex);
                }
            }
            
            // Emptied even if a field failed to restore, so that field is only retried after a
            // later detection finds it again.
            changedFields.clear();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Writes the changed columns in one UPDATE whose WHERE compares the key column with the
     * object's current key value; the call is queued with no callback and the snapshot is reset
     * right after, so a failed write is not reported here.
     */
    final boolean saveChanges(DatabaseConnector dbConnector, boolean detectChanges) {
        
        if(detectChanges) {
            
            detectChanges();
        }
        
        if(hasChanges()) {
            
            UpdateQuery query = dbConnector.getQueryProvider().createUpdateQuery();
            query.update(tableName);
            
            DBField dbf;
            
            for(Field f: changedFields) {
                
                dbf = f.getAnnotation(DBField.class);
                
                // changedFields only takes fields from the snapshot, which all carry DBField, so
                // this check passes for each of them.
                if(dbf != null) {
                    
                    try {
                        query.set(dbf.name(), f.get(object));
                    } catch (Exception ex) {
                        
                        logger.log(Level.WARNING, "Can't update "+dbf.name(), ex);
                    }
                }
            }
            
            try {
                
                primaryKey.setAccessible(true);
                
                query.where(new SQLWhere(primaryKey.getAnnotation(DBField.class).name(), WhereOperator.EQUAL, primaryKey.get(object)));
        
                dbConnector.executeUpdateAsynchron(query, null);
            } catch (Exception ex) {
                
                logger.log(Level.WARNING, "Can't update "+object.getClass().getName(), ex);
            }
            
            changedFields.clear();
            setOriginalValues();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds one INSERT row from every DBField column except the primary key, leaving the database
     * to assign the key.
     */
    public final void create(DatabaseConnector dbConnector) {
        
        try {
            ArrayList<String> columns = new ArrayList<>();
            ArrayList<Object> values = new ArrayList<>();
            
            Field[] fields = object.getClass().getDeclaredFields();
            DBField dbf;

            for(Field f: fields) {
                
                dbf = f.getAnnotation(DBField.class);

                if(dbf != null && !f.equals(primaryKey)) {
                    
                    f.setAccessible(true);
                    columns.add(dbf.name());
                    
                    Object o = f.get(object);
                    
                    // A null String is replaced on the object itself by an empty string before the
                    // insert, so the copy later taken by setOriginalValues does not meet a null.
                    if(f.getType() == String.class && o == null) {
                    	
                    	o = new String();
                    	f.set(object, o);
                    }
                    
                    values.add(o);
                }
            }

            dbConnector.executeUpdateAsynchron(dbConnector.getQueryProvider()
                    .createInsertQuery().into(tableName)
                            .columns(columns.toArray(new String[0]))
                            .row(values.toArray()), null);
        } catch (Exception ex) {
            
            logger.log(Level.WARNING, "Can't create "+object.getClass().getName(), ex);
        }
    }
    
    public final void delete(DatabaseConnector dbConnector) {
        
        try {
            
            primaryKey.setAccessible(true);
            dbConnector.executeUpdateAsynchron(dbConnector.getQueryProvider()
                    .createDeleteQuery().from(tableName).where(new SQLWhere(primaryKey.getAnnotation(DBField.class).name(), WhereOperator.EQUAL, primaryKey.get(object))), null);
        } catch (Exception ex) {
            
            logger.log(Level.WARNING, "Can't delete "+object.getClass().getName(), ex);
        } 
    }

	/**
	 * Returns false instead of throwing when the field cannot be read or holds null; otherwise
	 * compares with equals, so an int field matches a boxed Integer key of the same value.
	 */
	public boolean hasForeignKeyTo(Field fKeyField, Object pkeyValue) {
	
		try {
			fKeyField.setAccessible(true);
			
			return fKeyField.get(object).equals(pkeyValue);
		} catch (Exception ex) {}
		
		return false;
	}
}
