package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to reflectively inject into MDC and remove related metadata/GUID from MDC.
 *
 */
@Singleton
public class EnrichedLogGuidInjectionReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EnrichedLogGuidInjectionReflector");

    private static final int DEFAULT_MAP_SIZE = 128;
    private static final String LOG_INJECTION_REFLECTION_CACHE_LIMIT = "LogInjection-ReflectionCache-limit";

    /**
     * Each cache maps a class loader to an array with one slot per framework, indexed by the
     * injector's cache index, so the same MDC class name can resolve to a different class under
     * each loader.
     */
    private final Map<ClassLoader, WeakReference<Class<?>>[]> classArrayCache;
    private final Map<ClassLoader, WeakReference<Method>[]> putMethodArrayCache;
    private final Map<ClassLoader, WeakReference<Method>[]> removeMethodArrayCache;

    @Inject
    public EnrichedLogGuidInjectionReflector(IAgentSchedulerManager agentSchedulerManager) {

        // All three caches share one limit property and the same default size of 128 entries. The
        // keys are held weakly and compared by identity, so two loaders that are equal but not the
        // same object get separate entries.
        classArrayCache = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, WeakReference<Class<?>>[]>(
                agentSchedulerManager,
                DEFAULT_MAP_SIZE,
                "TransactionMonitoringService",
                LOG_INJECTION_REFLECTION_CACHE_LIMIT,
                null,
                logger);

        putMethodArrayCache = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, WeakReference<Method>[]>(
                agentSchedulerManager,
                DEFAULT_MAP_SIZE,
                "TransactionMonitoringService",
                LOG_INJECTION_REFLECTION_CACHE_LIMIT,
                null,
                logger);

        removeMethodArrayCache = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, WeakReference<Method>[]>(
                agentSchedulerManager,
                DEFAULT_MAP_SIZE,
                "TransactionMonitoringService",
                LOG_INJECTION_REFLECTION_CACHE_LIMIT,
                null,
                logger);
    }

    /**
     * SAFELY inject the supplied metadata into the MDC for the given framework.
     *
     * PLEASE NOTE : This method will swallow all caught exceptions and throwable instances.
     *
     * @param guidInjector LogGuidInjector instance describing the framework and method to be used
     * @param key Key for injection
     * @param value Value for injection
     * @return boolean flag indicating whether the injection was successful
     */
    public boolean safeTag(LogGuidInjector guidInjector, String key, String value) {

        // Stays false on every failure path, so callers only see true when the invoke returned
        // normally.
        boolean succeeded = false;
        try
        {
            tag(guidInjector, key, value);
            succeeded = true;

        } catch (ClassNotFoundException e) {

            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() + "using classloader"
                    + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(IllegalAccessException e) {

            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getPutMethod() + "using classloader: "
                    + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(NoSuchMethodException e) {

            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getPutMethod()
                    + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(Throwable e) {
            // This catch covers InvocationTargetException from the invoked put method as well as
            // any runtime error. None of them reach the caller.
            logger.trace("Error occurred while trying to tag GUID context.", e);
            e.printStackTrace(Console.out());
        }

        return succeeded;
    }

    /**
     * SAFELY remove the supplied metadata from the MDC for the given framework.
     *
     * PLEASE NOTE : This method will swallow all caught exceptions and throwable instances.
     *
     * @param guidInjector LogGuidInjector instance describing the framework and method to be used
     * @param key Key to be removed
     * @return boolean flag indicating whether the removal was successful
     */
    public boolean safeUnTag(LogGuidInjector guidInjector, String key) {

        boolean succeeded = false;
        try
        {
            unTag(guidInjector, key);
            succeeded = true;

        } catch (ClassNotFoundException e) {

            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() + "using classloader"
                    + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(IllegalAccessException e) {

            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getRemoveMethod() + "using classloader: "
                    + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(NoSuchMethodException e) {

            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getRemoveMethod()
                    + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        }
        catch(Throwable e) {
            // The removal path reuses the tagging message here.
            logger.trace("Error occurred while trying to tag GUID context.", e);
            e.printStackTrace(Console.out());
        }

        return succeeded;
    }

    /**
     * Remove the supplied metadata from the MDC for the given framework.
     *
     * @param guidInjector LogGuidInjector instance describing the framework and method to be used
     * @param key Key to be removed
     * @throws ClassNotFoundException in case the MDC class could not be found
     * @throws NoSuchMethodException in case the desired method was not found in the MDC class
     * @throws InvocationTargetException in case the invoked method throws an exception
     * @throws IllegalAccessException if the executing context does not have sufficient privileges
     */
    public void unTag(LogGuidInjector guidInjector, String key)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // Locate the target method
        String className = guidInjector.getClassName();
        // The class and method lookups both key on the current context class loader, so the MDC
        // class must be visible from the calling thread's loader.
        Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        // Passing false selects the remove-method cache. If the remove lookup wrote into the put
        // cache instead, later tag calls would get the remove method back from that slot.
        Method method = getMethod(clazz, guidInjector.getRemoveMethod(), guidInjector.getRemoveArgs(), guidInjector.getCacheIndex(), false);

        // Invoke the target method
        method.invoke(null, key);
    }

    /**
     * Inject the supplied metadata into the MDC for the given framework.
     *
     * @param guidInjector LogGuidInjector instance describing the framework and method to be used
     * @param key Key for injection
     * @param value Value for injection
     * @throws ClassNotFoundException in case the MDC class could not be found
     * @throws NoSuchMethodException in case the desired method was not found in the MDC class
     * @throws InvocationTargetException in case the invoked method throws an exception
     * @throws IllegalAccessException if the executing context does not have sufficient privileges
     */
    public void tag(LogGuidInjector guidInjector, String key, String value)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // Locate the target method
        String className = guidInjector.getClassName();
        Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        // The method is invoked with a null target, so the put method must be static and must take
        // exactly two arguments that can accept the key and value strings.
        Method method = getMethod(clazz, guidInjector.getPutMethod(), guidInjector.getPutArgs(), guidInjector.getCacheIndex(), true);

        // Invoke the target method
        method.invoke(null, key, value);
    }


    /**
     * Get the instance of class described by the provided class name from cache if possible. Use the ReflectionUtility
     * if no instance is yet cached.
     *
     * @param className Fully qualified class name
     * @param cacheIndex Marker for class type for the purpose of caching
     * @return Instance of the Class object representing the class described by the provided class name
     * @throws ClassNotFoundException in case the class is not found
     */
    private Class<?> getClass(String className, int cacheIndex) throws ClassNotFoundException {

        // The cache index must lie in 0..NUM_FRAMEWORKS_SUPPORTED-1, for example 0..2 with three
        // frameworks. Any other index throws ArrayIndexOutOfBoundsException.
        Class<?> clazz;
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

        // First, we need to check whether this class loader has any cached entries
        if (classArrayCache.containsKey(currentThreadClassLoader)
                && classArrayCache.get(currentThreadClassLoader)[cacheIndex] != null) {

            // We have at least one class cached in this class loader. Of which, we are interested in the one defined by our index
            clazz = classArrayCache.get(currentThreadClassLoader)[cacheIndex].get();

            // A cleared weak reference is treated as a cache miss and the class is reloaded below.
            if (clazz != null) {
                return clazz;
            }
        }

        // We need to load using the reflection utility
        clazz = ReflectionUtility.classForName(className, false, currentThreadClassLoader);

        // We need to populate cache for next time. Setup array if none exists
        if (!classArrayCache.containsKey(currentThreadClassLoader)) {

            // The slot array is created lazily. Two threads on the same loader can each create
            // one, and the later put replaces the earlier array along with any slot already filled
            // in it.
            WeakReference<Class<?>>[] classArray = (WeakReference<Class<?>>[]) new WeakReference<?>[LogGuidInjectionConstants.NUM_FRAMEWORKS_SUPPORTED];
            classArrayCache.put(currentThreadClassLoader, classArray);
        }

        // A loader whose lookup fails still gets an empty array, and that array is kept in the
        // map.
        if (clazz != null) {

            // We have found the desired class. Set its value into the cache and return it
            classArrayCache.get(currentThreadClassLoader)[cacheIndex] = new WeakReference<>(clazz);
            return clazz;

        } else {

            // We have not been able to find the desired class. Throw the appropriate exception
            throw new ClassNotFoundException("ReflectionUtility returned null class");
        }
    }

    /**
     * Get the instance of method described by the provided method name and parameter types from cache if possible.
     * Look it up on the given class if no instance is yet cached.
     *
     * @param clazz Class on which the method is required
     * @param methodName Name of the method under consideration
     * @param paramTypes Array describing the method parameter types
     * @param cacheIndex Marker for class and method type for the purpose of caching
     * @param isPut Flag indicating injection or removal operation
     * @return Instance of method object representing the method described by the provided method name and parameter types
     * @throws NoSuchMethodException in case the method is not found
     */
    private Method getMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes, int cacheIndex, boolean isPut)
            throws NoSuchMethodException {

        // This follows the same cache scheme as getClass, but put and remove methods live in
        // separate maps because both share one cache index per framework.
        Method method;
        Map<ClassLoader, WeakReference<Method>[]> methodArrayCache;

        // This flag ensures that the right method is being considered for caching
        if (isPut) {

            // PUT operation
            methodArrayCache = putMethodArrayCache;

        } else {

            // REMOVE operation
            methodArrayCache = removeMethodArrayCache;
        }

        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

        // First, we need to check whether this class loader has any cached entries
        if (methodArrayCache.containsKey(currentThreadClassLoader)
                && methodArrayCache.get(currentThreadClassLoader)[cacheIndex] != null) {

            // We have at least one method cached in this class loader. Of which, we are interested in the one defined by our index
            method = methodArrayCache.get(currentThreadClassLoader)[cacheIndex].get();

            // When the cached Method has been collected, the code falls through and looks it up
            // again.
            if (method != null) {
                return method;
            }
        }

        // We need to look up the public method on the class
        method = clazz.getMethod(methodName, paramTypes);

        // We need to populate cache for next time. Setup array if none exists
        if (!methodArrayCache.containsKey(currentThreadClassLoader)) {

            WeakReference<Method>[] methodArray = (WeakReference<Method>[]) new WeakReference<?>[LogGuidInjectionConstants.NUM_FRAMEWORKS_SUPPORTED];
            methodArrayCache.put(currentThreadClassLoader, methodArray);
        }

        if (method != null) {

            // We have found the desired method. Set its value into the cache and return it
            methodArrayCache.get(currentThreadClassLoader)[cacheIndex] = new WeakReference<>(method);
            return method;

        } else {

            // We have not been able to find the desired method. Throw the appropriate exception
            throw new NoSuchMethodException("Method " + methodName + " not found for class " + clazz.getName());
        }
    }
}
