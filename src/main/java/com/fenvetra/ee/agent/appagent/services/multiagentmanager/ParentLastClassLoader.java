package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a started node's classes from its own class path before asking the parent, so each node
 * has its own copy of the agent. The JDK's classes, and those matching
 * {@link #FORCE_DELEGATE_CLASSES}, come from the parent so that host and nodes share them.
 */
public class ParentLastClassLoader extends URLClassLoader {

    static {
        // Registration is per class, so subclasses must register themselves. Once registered,
        // getClassLoadingLock gives a lock per class name instead of the whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    /** Regular expressions of class names that always come from the parent. */
    public static final String[] FORCE_DELEGATE_CLASSES = new String[]{
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.FastMethodInterceptorDelegator",
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.MethodInterceptorDelegator",
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.IAgentBootLogger"
    };

    /**
     * True when a subclass orders the lookups itself; its calls of super.loadClass then mean the
     * ordinary parent-first loading.
     */
    private final boolean orderedBySubclass;

    public ParentLastClassLoader(URL[] classPath, ClassLoader parent) {
        super(classPath, parent);
        boolean overridden = false;
        // The walk runs from the runtime class up to, but not including, this class. Any
        // loadClass(String, boolean) declared in between counts as an override.
        for (Class<?> c = getClass(); c != ParentLastClassLoader.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("loadClass", String.class, boolean.class);
                overridden = true;
            } catch (NoSuchMethodException e) {
                // not declared at this level
            }
        }
        this.orderedBySubclass = overridden;
    }

    private static boolean isSystemClass(String className) {
        return className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.")
                || className.startsWith("sun.");
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        // This is URLClassLoader's standard parent-first lookup.
        if (orderedBySubclass || isSystemClass(className)) {
            return super.loadClass(className, resolve);
        }
        for (String expr : FORCE_DELEGATE_CLASSES) {
            // matches needs the whole name to match, so nested classes of these names are not
            // delegated.
            if (className.matches(expr)) {
                return super.loadClass(className, resolve);
            }
        }
        // The lock keeps two threads from defining the same class twice. findLoadedClass returns a
        // class an earlier call defined.
        synchronized (getClassLoadingLock(className)) {
            Class<?> c = findLoadedClass(className);
            if (c == null) {
                try {
                    c = findClass(className);
                } catch (ClassNotFoundException e) {
                    // The parent is reached only when this loader's own class path lacks the
                    // class.
                    c = delegateLoadToParent(className);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /**
     * Loads the class through the parent (the JDK's loader when there is none).
     */
    protected Class<?> delegateLoadToParent(String className) throws ClassNotFoundException {
        ClassLoader parent = getParent();
        // With no parent set, the system class loader is used instead.
        return parent != null ? parent.loadClass(className) : ClassLoader.getSystemClassLoader().loadClass(className);
    }
}
