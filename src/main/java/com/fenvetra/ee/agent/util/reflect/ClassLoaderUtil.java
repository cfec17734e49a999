package com.fenvetra.ee.agent.util.reflect;

/**
 * Loads classes through the class loader of an application class, so the application's own copy
 * of a class is found.
 */
public final class ClassLoaderUtil {

    private ClassLoaderUtil() {
    }

    /**
     * Loads {@code className} through the loader of {@code contextClass} (the system loader for
     * bootstrap classes), without initializing it.
     */
    public static Class<?> loadClass(Class<?> contextClass, String className) throws ClassNotFoundException {
        // contextClass must not be null. Bootstrap classes report a null loader, so the system
        // loader stands in.
        ClassLoader loader = contextClass.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return Class.forName(className, false, loader);
    }
}
