package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * POJO entry point of an Infinispan cache listener notification (the listener method invoked by
 * the cache's notifier), when listener entry points are enabled.
 */
@Singleton
public class InfinispanEntryInterceptor extends APOJOEntryPointInterceptor {

    private final InfinispanConfiguration configuration;

    @Inject
    public InfinispanEntryInterceptor(ATEPConstructorArgs args, InfinispanConfiguration configuration) {
        super(args);
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The switch is read on every call, not when rules are applied, so changing the property
        // takes effect without re-instrumenting. Returning null skips the base class's entry
        // handling for this call.
        if (!configuration.isEntryEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public String getName() {
        return "com.fenvetra.InfinispanEntryInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.infinispan.Listener";
    }
}
