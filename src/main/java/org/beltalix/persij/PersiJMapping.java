/*
 * Holds one implementation class and builds its instances by reflection, either reusing a lazily
 * created singleton or making new objects. Creation picks a public constructor with
 * getBestConstructor. It then fills the arguments in one of two ways: verbatim from a param
 * mapping aimed at this class, or by resolving each parameter type through the container, which
 * recurses into other mappings.
 */
package org.beltalix.persij;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PersiJMapping
{
	private static final Logger logger = Logger.getLogger("org.beltalix.persij");
	
	private Object singletonInstance;
	private Class type;
	private boolean singleton;
	
	PersiJMapping(Class type, boolean singleton)
	{
		this.type = type;
		this.singleton = singleton;
	}
	
	PersiJMapping(Class type, Object instance)
	{
		this.type = type;
		this.singleton = true;
		this.singletonInstance = instance;
	}
	
	final boolean isSingleton()
	{
		return singleton;
	}
	
	final Object getInstance(PersiJContainer container, PersiJParamMapping paramMapping) throws NoSuitableConstructorFoundException
	{
		if (isSingleton())
		{
			// The first request's paramMapping shapes the singleton; later ones are ignored, and a
			// null result leaves it to be retried on the next request.
			if (singletonInstance == null)
			{
				singletonInstance = createInstance(container, paramMapping);
			}
			
			return singletonInstance;
		}
		else
		{
			return createInstance(container, paramMapping);
		}
	}
	
	final Object getInstances(PersiJContainer container, PersiJParamMapping paramMapping, Object[] array) throws NoSuitableConstructorFoundException
	{
		if (isSingleton())
		{
			if (singletonInstance == null)
			{
				singletonInstance = createInstance(container, paramMapping);
			}
			
			for (int i = 0; i < array.length; i++)
			{
				array[i] = singletonInstance;
			}
			
			return array;
		}
		else
		{
			return createInstances(container, paramMapping, array);
		}
	}

	private Object createInstance(PersiJContainer container, PersiJParamMapping paramMapping) throws NoSuitableConstructorFoundException
	{
		Constructor constructor = getBestConstructor(container, paramMapping);
		return createInstance(container, constructor, paramMapping);
	}
	
	private Object createInstances(PersiJContainer container, PersiJParamMapping paramMapping, Object[] array) throws NoSuitableConstructorFoundException
	{
		Constructor constructor = getBestConstructor(container, paramMapping);
		
		for (int i = 0; i < array.length; i++)
		{
			array[i] = createInstance(container, constructor, paramMapping);
		}
		
		return array;
	}
	
	private Object createInstance(PersiJContainer container, Constructor constructor, PersiJParamMapping paramMapping) throws NoSuitableConstructorFoundException
	{
		Object[] params;
		
		// A param mapping aimed at this class supplies the arguments as they are; a count or type
		// mismatch makes newInstance throw, which is logged and yields null.
		if ((paramMapping != null) && (paramMapping.getType() == type))
		{
			params = paramMapping.getParams();
		}
		else
		{
			Class[] conParams = constructor.getParameterTypes();
			int paramCount = conParams.length;
			params = new Object[paramCount];
			
			for (int i = 0; i < paramCount; i++)
			{
				// Every parameter type here was checked as registered by getBestConstructor;
				// paramMapping is forwarded so a deeper dependency of its type can still use it.
				params[i] = container.resolve(conParams[i], paramMapping);
			}
		}
		
		try
		{
			return constructor.newInstance(params);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Error while creating instance of an object", ex);
			return null;
		}
	}
	
	private Constructor getBestConstructor(PersiJContainer container, PersiJParamMapping paramMapping) throws NoSuitableConstructorFoundException
	{
		Constructor bestToCreate = null;
		int paramCount = -1;
		
		for (Constructor c : this.type.getConstructors())
		{
			Annotation annotation = c.getAnnotation(PersiJConstructor.class);
			
			//Only look at the parameter types, if paramMapping is null or at a different mapping type
			if ((paramMapping == null) || (paramMapping.getType() != type))
			{
				boolean possible = true;

				for (Class t : c.getParameterTypes())
				{
					// The container cannot supply primitives, String, Object or unregistered
					// types, so such constructors are dropped.
					if (t.isPrimitive() || (t == String.class) || (t == Object.class) || (container.isTypeRegistered(t) == false))
					{
						possible = false;
						break;
					}
				}

				if (possible)
				{
					int pCount = c.getParameterTypes().length;

					// An annotated constructor is taken at once only when isDefault is true; with
					// isDefault false it is never chosen here.
					if (annotation != null)
					{
						if (((PersiJConstructor)annotation).isDefault())
						{
							bestToCreate = c;
							break;
						}
					}
					else if (pCount > paramCount)
					{
						// Unannotated constructors compete by parameter count; strict > keeps the
						// first seen on a tie, and paramCount starting at -1 admits a no-argument
						// one. Example: with ITest registered, Main(ITest) with 1 beats Main()
						// with 0.
						bestToCreate = c;
						paramCount = pCount;
					}
				}
			}
			else //Otherwise use the custom mapping id instead
			{
				if (annotation != null)
				{
					// Matching is by id alone, so a plain mapping (-1) takes the first annotated
					// constructor that kept the default id.
					if (((PersiJConstructor)annotation).customParamMappingId() == paramMapping.getParamMappingId())
					{
						bestToCreate = c;
						break;
					}
				}
			}
		}
		
		if (bestToCreate == null)
		{
			throw new NoSuitableConstructorFoundException();
		}
		
		return bestToCreate;
	}
}
