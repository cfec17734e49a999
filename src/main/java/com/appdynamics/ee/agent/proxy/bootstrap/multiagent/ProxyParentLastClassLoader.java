package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.ParentLastClassLoader;

import java.net.URL;

public class ProxyParentLastClassLoader extends ParentLastClassLoader {
    public ProxyParentLastClassLoader(URL[] classPath, ClassLoader parent) {
        super(classPath, parent);
    }

    /**
     * Regular expressions matched against full class names; these classes always come from the
     * parent so the host agent and the proxy share one copy. The converters of
     * com.appdynamics.agent.toproto take the node's own controller DTOs, so they are the node's.
     */
    final static String[] FORCE_DELEGATE_CLASSES = new String[]{
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.FastMethodInterceptorDelegator",
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.MethodInterceptorDelegator",
            "com\\.fenvetra\\.ee\\.agent\\.appagent\\.entrypoint\\.bciengine\\.IAgentBootLogger",
            "appdynamics\\.pb\\..*"
    };
    final static String[] EXCLUDES = new String[0];

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> returnClass;

        //check the exclude list, if the class name matches it, we should not force delegate this class
        boolean isExclude = false;

        // An exclude match turns off forced delegation for that class.
        for (String nextExcludeExpr : EXCLUDES) {
            if (className.matches(nextExcludeExpr)) {
                isExclude = true;
                break;
            }
        }

        boolean shouldForceDelegate = false;

        if (!isExclude) {
            for (String nextForceClassExpr : FORCE_DELEGATE_CLASSES) {
                if (className.matches(nextForceClassExpr)) {
                    shouldForceDelegate = true;
                    break;
                }
            }
        }

        if (shouldForceDelegate) {
            returnClass = super.loadClass(className, resolve);
        } else {
            // Child first policy; first check if it's loaded
            returnClass = findLoadedClass(className);

            if (returnClass == null) {
                // If not then try to look for it using the standard loader
                try {
                    // Child first: the node's own jars are searched before the parent, so proxy
                    // classes are isolated per node.
                    returnClass = findClass(className);
                } catch (ClassNotFoundException cnfe) {
                    try {
                        returnClass = delegateLoadToParent(className);
                    } catch (ClassNotFoundException e) {
                        // Rethrow the original exception from findClass
                        throw cnfe;
                    }
                }

                // Only newly loaded classes are resolved; a class that was already loaded is
                // returned as is.
                if (resolve) {
                    resolveClass(returnClass);
                }
            }
        }

        return returnClass;
    }
}
