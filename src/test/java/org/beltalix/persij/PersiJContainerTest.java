/*
 * Tests PersiJContainer through small nested classes: constructor choice by registered parameter
 * types or a default annotation, interface-to-implementation mapping, singletons and
 * self-injection, parameter mappings that select annotated constructors by id, array resolution,
 * and null results with logged warnings for types it cannot build.
 */
package org.beltalix.persij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.beltalix.debug.ITest;
import org.beltalix.debug.Main;
import org.junit.jupiter.api.Test;

class PersiJContainerTest
{
	public static class Engine
	{
	}
	
	public static class Wheel
	{
	}
	
	/**
	 * Constructors take 1, 2 and 3 parameters, and parts records which one ran; with Engine and
	 * Wheel registered but not String, the test expects the two-parameter one.
	 */
	public static class Car
	{
		int parts;
		
		public Car(Engine engine)
		{
			parts = 1;
		}
		
		public Car(Engine engine, Wheel wheel)
		{
			parts = 2;
		}
		
		public Car(Engine engine, Wheel wheel, String name)
		{
			parts = 3;
		}
	}
	
	/**
	 * The constructor marked isDefault is expected to win over Bike(Wheel, Engine) even though
	 * Engine is registered, so parts stays 1.
	 */
	public static class Bike
	{
		int parts;
		
		@PersiJConstructor (isDefault = true)
		public Bike(Wheel wheel)
		{
			parts = 1;
		}
		
		public Bike(Wheel wheel, Engine engine)
		{
			parts = 2;
		}
	}
	
	/**
	 * Takes the container itself, which is expected to be injected without PersiJContainer ever
	 * being registered.
	 */
	public static class Garage
	{
		PersiJContainer container;
		
		public Garage(PersiJContainer container)
		{
			this.container = container;
		}
	}
	
	/**
	 * Both constructors are non-default and take unregistered types, so Label can only be built
	 * with a param mapping; id 7 marks the String constructor.
	 */
	public static class Label
	{
		String text;
		
		@PersiJConstructor (isDefault = false)
		public Label(int number)
		{
			text = "number " + number;
		}
		
		@PersiJConstructor (isDefault = false, customParamMappingId = 7)
		public Label(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * container.
	 */
	private final PersiJContainer container = new PersiJContainer();
	
	@Test
	void constructorWithMostRegisteredParametersOrTheDefaultOneIsChosen()
	{
		container.registerType(Engine.class);
		container.registerType(Wheel.class);
		container.registerType(Car.class);
		container.registerType(Bike.class);
		container.registerType(ITest.class, org.beltalix.debug.Test.class);
		container.registerType(Main.class);
		
		// Car(Engine, Wheel, String) cannot be filled without a registered String, and Car(Engine,
		// Wheel) beats Car(Engine) by having more parameters.
		assertEquals(2, container.resolve(Car.class).parts);
		assertEquals(1, container.resolve(Bike.class).parts);
		assertNotNull(container.resolve(Main.class).getTest());
	}
	
	@Test
	void interfaceResolvesToItsMappedImplementation()
	{
		container.registerType(ITest.class, org.beltalix.debug.Test.class);
		
		assertInstanceOf(org.beltalix.debug.Test.class, container.resolve(ITest.class));
	}
	
	@Test
	void singletonsAreBuiltOnceAndTheContainerInjectsItself()
	{
		Wheel wheel = new Wheel();
		// true registers Engine as a singleton, so both resolves must return one object.
		container.registerType(Engine.class, true);
		container.registerSingleton(Wheel.class, wheel);
		container.registerType(Garage.class);
		
		assertSame(container.resolve(Engine.class), container.resolve(Engine.class));
		assertSame(wheel, container.resolve(Wheel.class));
		assertSame(container, container.resolve(Garage.class).container);
	}
	
	@Test
	void paramMappingChoosesTheAnnotatedConstructorByItsId()
	{
		container.registerType(Label.class);
		
		// A mapping without an id reaches Label(int) with 3; the id 7 reaches Label(String)
		// instead.
		assertEquals("number 3", container.resolve(Label.class, new PersiJParamMapping(Label.class, 3)).text);
		assertEquals("seven", container.resolve(Label.class, new PersiJParamMapping(7, Label.class, "seven")).text);
	}
	
	@Test
	void resolveManyFillsEverySlot()
	{
		container.registerType(Engine.class);
		container.registerType(Wheel.class, true);
		
		// Two separate engines are expected, while the singleton Wheel fills both slots with the
		// same instance.
		Engine[] engines = container.resolve(Engine.class, 2);
		Wheel[] wheels = container.resolve(Wheel.class, 2);
		
		assertNotNull(engines[0]);
		assertNotSame(engines[0], engines[1]);
		assertNotNull(wheels[0]);
		assertSame(wheels[0], wheels[1]);
	}
	
	@Test
	void unresolvableTypesGiveNullWithAWarning()
	{
		List<LogRecord> warnings = new ArrayList<>();
		// The handler is removed in finally so it does not go on collecting records from later
		// tests.
		Logger logger = Logger.getLogger("org.beltalix.persij");
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				warnings.add(record);
			}
			
			public void flush()
			{
			}
			
			public void close()
			{
			}
		};
		logger.addHandler(handler);
		container.registerType(Label.class);
		
		try
		{
			assertNull(container.resolve(Engine.class));
			// Label is registered, but neither constructor can be filled without a mapping, so it
			// also gives null.
			assertNull(container.resolve(Label.class));
		}
		finally
		{
			logger.removeHandler(handler);
		}
		
		// Exactly two WARNING records are expected, one for each null resolve.
		assertEquals(2, warnings.stream().filter(record -> record.getLevel() == Level.WARNING).count());
	}
}
