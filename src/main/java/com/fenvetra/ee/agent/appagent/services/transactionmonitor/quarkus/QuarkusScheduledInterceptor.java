/*
 * Entry point interceptor for the Quarkus scheduled rules. It adds only a fixed id, name and
 * description to the inherited POJO entry point behavior, and its constructor passes the injected
 * arguments straight to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class QuarkusScheduledInterceptor extends APOJOEntryPointInterceptor {

    /**
     * Computed once, from the enum ordinal, when the class loads.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusScheduledInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.QuarkusScheduledInterceptor";
    private static final String DESCRIPTION = "quarkus.bean.Scheduled";

    @Inject
    public QuarkusScheduledInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
