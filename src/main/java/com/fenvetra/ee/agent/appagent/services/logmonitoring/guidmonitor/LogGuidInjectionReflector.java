/*
 * Resolves a logging framework's diagnostic-context class and its static put or remove method by
 * reflection, caches them, and invokes them. safeTag and safeUnTag wrap tag and unTag, turning
 * every Throwable into a logged false result. tag and unTag look up the class by name through the
 * thread's context class loader, then the method by name and parameter types. Three static caches
 * of weak references, indexed by the injector's cache index, are shared by all callers, with put
 * and remove methods kept in separate arrays.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LogGuidInjectionReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogGuidInjectionReflector");

    /**
     * Three slots, matching cache indexes 0 to 2; they are keyed only by index and not by class
     * loader, so a filled slot serves every thread until its weak reference is cleared, after
     * which the lookup runs again.
     */
    @SuppressWarnings("unchecked")
    private static WeakReference<Class<?>>[] classArray = new WeakReference[3];
    @SuppressWarnings("unchecked")
    private static WeakReference<Method>[] putMethodArray = new WeakReference[3];
    @SuppressWarnings("unchecked")
    private static WeakReference<Method>[] removeMethodArray = new WeakReference[3];

    /**
     * Returns true only when the put invocation completes. ClassNotFoundException is logged at
     * trace, IllegalAccessException at warn and NoSuchMethodException at info. Anything else,
     * including an InvocationTargetException thrown by the framework's own method, is traced and
     * printed to the console, and the method then returns false.
     */
    public static boolean safeTag(LogGuidInjector guidInjector, String key, String value) {
        try {
            tag(guidInjector, key, value);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() +
            "using classloader" + Thread.currentThread().getContextClassLoader(), e);
        }  catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getPutMethod() +
                    "using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        }  catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getPutMethod() +
                    " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch  (Throwable th) {
            logger.trace("Error occurred while trying to tag GUID context.", th);
            th.printStackTrace(Console.out());
        }
        return false;
    }

    /**
     * Same handling as safeTag, applied to the remove method; the manager ignores this result.
     */
    public static boolean safeUnTag(LogGuidInjector guidInjector, String key) {
        try {
            unTag(guidInjector, key);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() +
                    "using classloader" + Thread.currentThread().getContextClassLoader(), e);
        }  catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getPutMethod() +
                    "using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        }  catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getPutMethod() +
                    " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch  (Throwable th) {
            logger.trace("Error occurred while trying to tag GUID context.", th);
            th.printStackTrace(Console.out());
        }
        return false;
    }

    public static void unTag(LogGuidInjector guidInjector, String key) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        final String className = guidInjector.getClassName();
        final Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        final Method method = getMethod(clazz, guidInjector.getRemoveMethod(), guidInjector.getRemoveArgs(),
                guidInjector.getCacheIndex(), false);

        // The receiver is null because the diagnostic-context methods are called as static
        // methods; the key is the only argument, matching the one-element remove parameter types.
        method.invoke(null, key);
    }

    public static void tag(LogGuidInjector guidInjector, String key, String value) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        final String className = guidInjector.getClassName();
        final Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        final Method method = getMethod(clazz, guidInjector.getPutMethod(), guidInjector.getPutArgs(),
                guidInjector.getCacheIndex(), true);

        // value is a String, which also fits log4j's Object parameter.
        method.invoke(null, key, value);
    }

    private static Class<?> getClass(final String className, final int cacheIndex) throws ClassNotFoundException {
        Class<?> clazz;
        // The slot is null before first use, and a non-null slot may hold a cleared reference;
        // both cases fall through to a fresh load.
        if (classArray[cacheIndex] != null) {
            clazz = classArray[cacheIndex].get();
            if (clazz != null) {
                return clazz;
            }
        }

        // The class is loaded with the caller's context class loader at the time of the miss; a
        // null result is turned into ClassNotFoundException so that safeTag reports it like a
        // missing class.
        clazz = ReflectionUtility.classForName(className, false, Thread.currentThread().getContextClassLoader());
        if (clazz != null) {
            classArray[cacheIndex] = new WeakReference<>(clazz);
            return clazz;
        }
        throw new ClassNotFoundException("ReflectionUtility returned null class");
    }

    private static Method getMethod(final Class<?> clazz, final String methodName, final Class<?>[] paramTypes,
                                    final int cacheIndex, boolean isPut) throws NoSuchMethodException {
        Method method;
        WeakReference<Method>[] methodArray;
        // Separate arrays keep the put and remove methods for the same cache index from
        // overwriting each other.
        if(isPut) {
            methodArray = putMethodArray;
        } else {
            methodArray = removeMethodArray;
        }

        if (methodArray[cacheIndex] != null) {
            method = methodArray[cacheIndex].get();
            if (method != null) {
                return method;
            }
        }

        // Class.getMethod finds only public methods, including inherited ones, and throws
        // NoSuchMethodException itself when none matches.
        method = clazz.getMethod(methodName, paramTypes);
        if (method != null) {
            methodArray[cacheIndex] = new WeakReference<>(method);
            return method;
        }
        throw new NoSuchMethodException("Method " + methodName + " not found for class " + clazz.getName());
    }
}
