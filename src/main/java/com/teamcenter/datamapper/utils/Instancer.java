package com.teamcenter.datamapper.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates objects from class names by reflection and logs each failure before rethrowing it.
 */
public final class Instancer {

	private static final Logger logger = MapperLog.getLogger();

	/**
	 * This gets the class object based on the class name supplied.
	 * 
	 * @param className
	 *            String. The fully qualified class name.
	 * 
	 * @return Class object. The class object of the given name.
	 * @throws ClassNotFoundException
	 *             if no class of that name is found; the failure is logged.
	 */
	private static Class<?> getClassInstance(String className) throws ClassNotFoundException {

		// The assert only runs with assertions enabled. Otherwise a null name reaches
		// Class.forName, which throws NullPointerException.
		assert className != null : "The supplied class name is null!";

		Class<?> classInstance = null;
		try {
			// forName loads through this class's loader and initializes the class.
			classInstance = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// classInstance is still null here, so every lookup failure is logged and rethrown.
			if (classInstance == null) {
				logger.log(Level.SEVERE, "Unable to find class = [" + className + "]", ex);
				throw ex;
			}
		}
		return classInstance;
	}

	/**
	 * Instances a new instance of the class name supplied. However this will
	 * only attempt to instance the Class with the default constructor.
	 * 
	 * @param className
	 *            String. Name of the class. The name of the class has to be a
	 *            concrete class, an interface or abstract class name cannot be
	 *            supplied here.
	 * 
	 * @return Object. A new instance of the named class. Failures are logged
	 *         and rethrown.
	 */
	public static Object newInstanceEx(String className)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		assert className != null : "The supplied class name is null!";

		// Needs an accessible no-argument constructor.
		try {
			// Get an instance of the given class.
			return getClassInstance(className).newInstance();
		}
		// An illegal access violation occurred, this method is not bound to the
		// class.
		catch (IllegalAccessException ex) {
			logger.log(Level.SEVERE, "Illegal Access Exception in instantiating class Name [" + className + "]", ex);
			throw ex;
		}
		// Some other error in instancing the object.
		catch (InstantiationException ex) {
			logger.log(Level.SEVERE, "Error in instantiating class Name [" + className + "]", ex);
			throw ex;
		}
	}

	/**
	 * Instances a new instance of the class name supplied with a single
	 * constructor argument.
	 * 
	 * @param className
	 *            String. Name of the class. The name of the class has to be a
	 *            concrete class, an interface or abstract class will not work
	 *            here.
	 * @param parameter
	 *            the constructor argument.
	 * 
	 * @return Object. A new instance of the named class, or null if the name
	 *         denotes an interface.
	 */
	public static Object newInstanceEx(String className, Object parameter) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {

		// A null parameter becomes {null}, which matches any public one-argument constructor.
		return newInstanceEx(className, new Object[] { parameter });
	}

	/**
	 * Uses the first public constructor whose arity matches and whose arguments fit.
	 * getConstructors has no fixed order, so when several constructors fit, which one is used is
	 * not fixed.
	 */
	public static Object newInstanceEx(String className, Object[] requiredList) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		assert className != null : "The supplied class name is null!";
		assert requiredList != null : "The supplied required list of attributes is null!";

		// Get the class object for the given name.
		Class<?> classInstance = getClassInstance(className);
		if (classInstance == null) {
			// Cannot continue, probably the class name string passed is not
			// really the class name
			return null;
		}
		if (classInstance.isInterface()) {
			logger.log(Level.SEVERE, "Class specification name [" + className + "] is an Interface and cannot be instanced!");
			return null;
		}
		// Only public constructors are considered.
		Constructor<?>[] constructors = classInstance.getConstructors();
		Constructor<?> constructorFound = null;
		for (int i = 0; i < constructors.length; i++) {
			Class<?>[] parameterList = constructors[i].getParameterTypes();
			if (parameterList.length == requiredList.length) {
				// Now check whether each of the parameters are matching.
				// A null argument matches any parameter. Otherwise the argument
				// must be an instance of the parameter type, or, for a primitive
				// parameter, its class name must contain the primitive's name.
				boolean matches = true;
				for (int j = 0; j < parameterList.length; j++) {
					if (requiredList[j] != null) {
						if (!parameterList[j].isInstance(requiredList[j])) {
							// Check if it refers to a primitive supplied.
							if (parameterList[j].isPrimitive()) {
								// Matches a wrapper to a primitive by name. "java.lang.integer"
								// contains "int" at index 10, and "java.lang.character" contains
								// "char".
								if (requiredList[j].getClass().getName().toLowerCase().indexOf(parameterList[j].getName()) > 0) {
									continue;
								}
							}
							matches = false;
							break;
						}
					}
				}
				if (matches) {
					constructorFound = constructors[i];
					break; // Found the right one
				}
			}
		}
		if (constructorFound == null) {
			throw new NoSuchMethodException("Unable to find the constructor for Class specification name [" + className + "]");
		}
		try {
			// Get an instance of the given class.
			return constructorFound.newInstance(requiredList);
		}
		catch (IllegalAccessException ex) {
			logger.log(Level.SEVERE, "Error in instantiating class Name [" + className + "]", ex);
			throw ex;
		}
		// Some other error in instancing the object.
		catch (InstantiationException ex) {
			// A constructor's own exception arrives wrapped in this InvocationTargetException; use
			// getCause for it.
			throw ex;
		}
		catch (InvocationTargetException ex) {
			throw ex;
		}
	}
}
