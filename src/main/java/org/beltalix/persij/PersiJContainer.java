/*
 * Maps requested types to PersiJMapping entries and turns them into instances, with constructor
 * dependencies resolved recursively through those mappings. Types are registered first. A later
 * resolve looks up the type and lets its mapping create or reuse an object. It returns null with a
 * logged warning when no mapping exists or no constructor fits. A later registration for the same
 * type replaces the earlier one.
 */
package org.beltalix.persij;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersiJContainer
{
	private static final Logger logger = Logger.getLogger("org.beltalix.persij");
	private final HashMap<Class, PersiJMapping> mappings = new HashMap();
	
	/**
	 * Registering itself lets constructors that take a PersiJContainer receive this instance.
	 */
	public PersiJContainer()
	{
		//Register Container as Singleton
		registerSingleton(PersiJContainer.class, this);
	}
	
	public final <T> void registerType(Class<T> type)
	{
		this.registerType(type, false);
	}
	
	public final <T> void registerType(Class<T> type, boolean singleton)
	{
		this.registerType(type, type, singleton);
	}
	
	public final <T> void registerType(Class<T> type, Class<? extends T> mapping)
	{
		this.registerType(type, mapping, false);
	}
	
	/**
	 * put overwrites any earlier mapping for the type, including a registered singleton instance.
	 */
	public final <T> void registerType(Class<T> type, Class<? extends T> mapping, boolean singleton)
	{
		mappings.put(type, new PersiJMapping(mapping, singleton));
	}
	
	public final <T> void registerSingleton(Class<T> type, T instance)
	{
		mappings.put(type, new PersiJMapping(type, instance));
	}
	
	public final boolean isTypeRegistered(Class type)
	{
		return mappings.containsKey(type);
	}
	
	public final <T> T resolve(Class<T> type)
	{
		PersiJMapping mapping = mappings.get(type);
		
		if (mapping != null)
		{
			try
			{
				return (T)mapping.getInstance(this, null);
			}
			catch (NoSuitableConstructorFoundException ex)
			{
				logger.log(Level.WARNING, "Can't create object for type: " + type.getName(), ex);
				return null;
			}
		}
		else
		{
			logger.log(Level.WARNING, "Can't find a mapping for type: " + type.getName());
			return null;
		}
	}
	
	/**
	 * paramMapping also travels into every nested dependency resolution, so it applies to
	 * whichever mapping's class equals its type.
	 */
	public final <T> T resolve(Class<T> type, PersiJParamMapping paramMapping)
	{
		PersiJMapping mapping = mappings.get(type);
		
		if (mapping != null)
		{
			try
			{
				return (T)mapping.getInstance(this, paramMapping);
			}
			catch (NoSuitableConstructorFoundException ex)
			{
				logger.log(Level.WARNING, "Can't create object for type: " + type.getName(), ex);
				return null;
			}
		}
		else
		{
			logger.log(Level.WARNING, "Can't find a mapping for type: " + type.getName());
			return null;
		}
	}
	
	public final <T> T[] resolve(Class<T> type, int number)
	{
		PersiJMapping mapping = mappings.get(type);
		
		if (mapping != null)
		{
			try
			{
				// A negative number makes Array.newInstance throw, uncaught here; for singleton
				// mappings every slot gets the same object.
				T[] array = (T[])Array.newInstance(type, number);
				return (T[])mapping.getInstances(this, null, array);
			}
			catch (NoSuitableConstructorFoundException ex)
			{
				logger.log(Level.WARNING, "Can't create object for type: " + type.getName(), ex);
				return null;
			}
		}
		else
		{
			logger.log(Level.WARNING, "Can't find a mapping for type: " + type.getName());
			return null;
		}
	}
}
