package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;

import java.lang.reflect.Method;

/**
 * Makes the interceptors bound by class through the agent's injector: the ServiceComponent
 * accessor that returns the class gives the instance, with its dependencies. Null when the injector
 * is not up yet or has no accessor for the class.
 */
class InjectorInterceptorFactory implements InterceptorClassRegistryBoot.IInterceptorInstanceFactory {

    /**
     * Only an accessor returning exactly this class is used; a subtype or supertype does not
     * match. The order of getMethods is unspecified, so with two such accessors either may be
     * used.
     */
    public AMethodInterceptor createInterceptor(Class<?> interceptorClass) {
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector == null) {
            return null;
        }
        for (Method accessor : ServiceComponent.class.getMethods()) {
            if (accessor.getParameterTypes().length == 0 && accessor.getReturnType() == interceptorClass) {
                try {
                    return (AMethodInterceptor) accessor.invoke(injector);
                } catch (Exception e) {
                    // A failing accessor is an error, unlike a missing accessor, which gives null.
                    throw new IllegalStateException("Could not get " + interceptorClass.getName() + " from the injector", e);
                }
            }
        }
        return null;
    }
}
