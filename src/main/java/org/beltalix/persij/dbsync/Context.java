/*
 * Keeps one Repository per entity class, all created on the same DatabaseConnector, and fans bulk
 * operations out to every repository. Repositories are either created here or handed in. loadAll,
 * saveChanges, undoChanges and detectChanges then visit all of them in HashMap order, with the two
 * counts summed over all repositories.
 */
package org.beltalix.persij.dbsync;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beltalix.baseio.database.DatabaseConnector;

public class Context
{
	private static final Logger logger = Logger.getLogger("org.beltalix.persij");
	
	private DatabaseConnector dbConnector;
	private HashMap<Class, Repository> context = new HashMap<Class, Repository>();
	
	public Context(DatabaseConnector dbConnector)
	{
		this.dbConnector = dbConnector;
	}
	
	/**
	 * Repositories are created without loading and then loaded together, so every class is in the
	 * context before any load runs.
	 */
	public Context(DatabaseConnector dbConnector, Class... clazzes)
	{
		this.dbConnector = dbConnector;
		
		for (Class clazz : clazzes)
		{
			createRepository(clazz, false);
		}
		
		loadAll();
	}
	
	public final <T> Repository<T> createRepository(Class<T> clazz)
	{
		return createRepository(clazz, true);
	}
	
	/**
	 * Any exception from construction or loading is logged and gives null, and the repository is
	 * not stored. A successful one replaces any earlier entry for its class.
	 */
	public final <T> Repository<T> createRepository(Class<T> clazz, boolean loadAfterInitialize)
	{
		Repository<T> repository = null;
		
		try
		{
			repository = new Repository<T>(clazz, this, dbConnector);
			
			if (loadAfterInitialize)
			{
				repository.loadAllObjects();
			}
			
			context.put(clazz, repository);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Can't create repository for " + clazz.getName() + ": " + ex.getMessage());
			repository = null;
		}
		
		return repository;
	}
	
	public final <T> void addRepository(Class<T> clazz, Repository<T> repository)
	{
		context.put(clazz, repository);
	}
	
	public final <T> Repository<T> getRepository(Class<T> clazz)
	{
		return context.get(clazz);
	}
	
	public final Collection<Repository> getAll()
	{
		return context.values();
	}
	
	public final void loadAll()
	{
		for (Repository r : context.values())
		{
			r.loadAllObjects();
		}
	}
	
	public final int saveChanges()
	{
		int changes = 0;
		
		for (Repository r : context.values())
		{
			changes += r.saveChanges();
		}
		
		return changes;
	}
	
	public final int undoChanges()
	{
		int changes = 0;
		
		for (Repository r : context.values())
		{
			changes += r.undoChanges();
		}
		
		return changes;
	}
	
	/**
	 * Does not stop at the first hit, so every repository's detectChanges is called.
	 */
	public final boolean detectChanges()
	{
		boolean hasChanges = false;
		
		for (Repository r : context.values())
		{
			if (r.detectChanges())
			{
				hasChanges = true;
			}
		}
		
		return hasChanges;
	}
}
