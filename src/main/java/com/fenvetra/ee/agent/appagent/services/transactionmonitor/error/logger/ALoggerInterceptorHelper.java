package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.Map;

/**
 * Reads logger names by reflection, caching per class how a commons-logging logger exposes its
 * name.
 */
public class ALoggerInterceptorHelper {
	private static final IADLogger logger = ADLoggerFactory.getLogger("LoggerInterceptorHelper");

	private static final String DEFAULT_LOGGER_NAME_METHOD_NAME = "getName";

	private static final String DEFAULT_COMMONS_LOGGER_NAME_FIELD_NAME = "name";
	private static final String[] DEFAULT_COMMONS_LOGGER_NAME_METHOD_NAME =
		new String[] {"getLogger", "getName"};

	/**
	 * In general loggers will have some sort of a name. For java.util.logging and log4j look for a method with name 'getName()'
	 */
	public static String getLoggerDefaultName(Object invokedObject) {
		try {
			return (String) ReflectionUtility.invokeSimpleGetter(invokedObject,
					DEFAULT_LOGGER_NAME_METHOD_NAME);
		} catch (ReflectionException e) {
			// Cached reflection failures are not logged again, so repeated calls on the same class
			// do not flood the log.
			if (!e.isCached()) {
				ALoggerInterceptor.logger.error("Error invokinggetName on Logger "
						+ ReflectionUtility.getClassName(invokedObject), e);
			}
			return null;
		}
	}
	
	private static enum State {
		ERROR,
		FIELD,
		METHOD
	}
	
	/**
	 * There are multiple versions of the commons-logging jar flying around all of them have the same
	 * private member variable 'name' that we can pull out. Cache the class names to see if this is a
	 * field or a method in order to avoid the exception on subsequent classes
	 */
	
	private static Map<Class, State> commonsLoggingNameGetterMap = new AdaptableConcurrentHashMap<Class, State>() {
		// Not synchronized; concurrent puts may pass the size check together, so the cap of 10 is
		// approximate and the error may be logged more than once.
		boolean loggedError = false;
		@Override
		public State put(Class key, State value) {
			// At most about 10 classes are cached; beyond that each call for an uncached class
			// retries the reflection.
			if (size() < 10) {
				return super.put(key, value);
			} else {
				if (!loggedError) {
					logger
							.error("Too many commons logging classes in the cache. Not caching anymore."
									+ key.getName());
					
					loggedError = true;
				}
				
				return null;
			}
		}
	};
	
	/**
	 * There are two ways to get the name from common logging, the field name and the method name Check
	 * if we can retrieve a method name first and if it's not present then retrieve via field Otherwise,
	 * error out
	 */
	static String getCommonsLoggerName(Object invokedObject) {
		Class loggerClass = invokedObject.getClass();
		State state = commonsLoggingNameGetterMap.get(loggerClass);
		// First sight of a class: try getLogger().getName(), then the name field, and record which
		// worked.
		if (state == null) {
			try {
				String methodValue = commonsLoggerTryMethod(invokedObject);
				commonsLoggingNameGetterMap.put(loggerClass, State.METHOD);
				return methodValue;
			} catch (ReflectionException e) {
			}
			try {
				String fieldValue = commonsLoggerTryField(invokedObject);
				commonsLoggingNameGetterMap.put(loggerClass, State.FIELD);
				return fieldValue;
			} catch (ReflectionException e) {
			}
			// A class with neither is marked ERROR and returns null on every later call without
			// retrying.
			commonsLoggingNameGetterMap.put(loggerClass, State.ERROR);
			logger
			.error("Cannot find a field - name, or the method chain getLogger().getName() on class "
					+ loggerClass.getName());
			
			return null;
		}
		// Do the reflection
		try {
			switch (state) {
				case ERROR:
					return null;
				case FIELD:
					return commonsLoggerTryField(invokedObject);
				case METHOD:
					return commonsLoggerTryMethod(invokedObject);
				default:
					return null;
			}
		} catch (ReflectionException e) {
			logger.error("Error fetching logger name using " + state + " for class ["
					+ loggerClass.getName() + "]", e);
			// A previously working strategy that fails is marked ERROR permanently for that class.
			commonsLoggingNameGetterMap.put(loggerClass, State.ERROR);
			return null;
		}
	}
	
	/**
	 * Return the name of the logger via a getLogger().getName() method call
	 */
	private static String commonsLoggerTryMethod(Object invokedObject)
			throws ReflectionException {
		return (String) ReflectionUtility.invokeSimpleGetterRecursive(invokedObject,
				DEFAULT_COMMONS_LOGGER_NAME_METHOD_NAME);
	}

	/**
	 * Return the name of the logger via the logger.name field call
	 */
	private static String commonsLoggerTryField(Object invokedObject)
			throws ReflectionException {
		return (String) ReflectionUtility.getField(invokedObject,
				DEFAULT_COMMONS_LOGGER_NAME_FIELD_NAME, true);
	}

}
