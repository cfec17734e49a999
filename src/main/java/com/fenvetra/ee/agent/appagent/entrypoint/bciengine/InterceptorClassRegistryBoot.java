package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptors bound by class rather than by instance: the registry makes one instance of the class
 * the first time instrumented code needs it, and keeps it. The instance comes from the instance
 * factory the engine sets (the agent's injector), else from the class's no-argument constructor.
 */
public class InterceptorClassRegistryBoot {

    /**
     * Makes the instance of an interceptor class, or returns null when it cannot.
     */
    public interface IInterceptorInstanceFactory {
        AMethodInterceptor createInterceptor(Class<?> interceptorClass);
    }

    private static volatile IInterceptorInstanceFactory instanceFactory;

    private static final ConcurrentHashMap<String, Class<?>> CLASSES = new ConcurrentHashMap<String, Class<?>>();
    private static final ConcurrentHashMap<String, AMethodInterceptor> INSTANCES =
            new ConcurrentHashMap<String, AMethodInterceptor>();

    private InterceptorClassRegistryBoot() {
    }

    /**
     * Binds an interceptor class under a name, normally its class name. Binding another class under
     * the same name drops the instance made from the earlier one.
     */
    public static void bindClass(String name, Class<?> interceptorClass) {
        if (name == null || interceptorClass == null) {
            return;
        }
        Class<?> previous = CLASSES.put(name, interceptorClass);
        // Rebinding the same class keeps its instance and the cached resolutions. A different
        // class drops the instance, so the next lookup makes a new one.
        if (previous != interceptorClass) {
            INSTANCES.remove(name);
            BaseMethodInterceptorDelegatorBoot.bindingsChanged();
        }
    }

    public static void setInstanceFactory(IInterceptorInstanceFactory factory) {
        instanceFactory = factory;
    }

    /**
     * The instance for the class bound under this name, made on first use; null when nothing is
     * bound or the class cannot be made into an interceptor.
     */
    public static AMethodInterceptor getInterceptor(String name) {
        AMethodInterceptor instance = INSTANCES.get(name);
        if (instance != null) {
            return instance;
        }
        Class<?> cls = CLASSES.get(name);
        // A class that is no AMethodInterceptor is never instantiated, and every lookup gives
        // null.
        if (cls == null || !AMethodInterceptor.class.isAssignableFrom(cls)) {
            return null;
        }
        try {
            IInterceptorInstanceFactory factory = instanceFactory;
            AMethodInterceptor created = factory == null ? null : factory.createInterceptor(cls);
            if (created == null) {
                // This is the fallback when there is no factory or it returns null, and it needs a
                // no-argument constructor.
                created = (AMethodInterceptor) cls.getDeclaredConstructor().newInstance();
            }
            // When two threads race, both may build an instance, but every caller gets the one
            // stored first.
            AMethodInterceptor raced = INSTANCES.putIfAbsent(name, created);
            return raced != null ? raced : created;
        } catch (NoSuchMethodException e) {
            // only the injector can make it, and it is not up yet
            return null;
        } catch (Throwable t) {
            // Nothing is stored on failure, so each later lookup tries again and logs again.
            BaseMethodInterceptorDelegatorBoot.logWarn("Could not create interceptor " + cls.getName(), t);
            return null;
        }
    }
}
