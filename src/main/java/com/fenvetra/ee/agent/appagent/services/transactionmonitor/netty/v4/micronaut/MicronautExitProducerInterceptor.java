/*
 * Turns off Micronaut HTTP exit tracking unless the Micronaut framework is detected; otherwise all
 * tracking is left to ActivityInProcessProducerInterceptor. onMethodBeginTracked returns null
 * state when Micronaut is absent. onMethodEndTracked skips the superclass whenever that state is
 * null, so each end call depends on the state its begin call returned. The static name,
 * description, logger and registry id identify this interceptor to the agent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Micronaut HTTP exit producer interceptor; only tracks when the Micronaut framework is in use.
 */
@Singleton
public class MicronautExitProducerInterceptor extends ActivityInProcessProducerInterceptor {

    /**
     * The base string for the name, description and logger name, so renaming it changes all three.
     */
    private static final String INTERCEPTOR = "MicronautExitProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.micronaut.http." + INTERCEPTOR;
    /**
     * The id is the ordinal of the matching FastInterceptorClassRegistry.Id constant, so
     * reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautExitProducerInterceptor.ordinal();


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut." + INTERCEPTOR);

    /**
     * Consulted on every begin call to decide whether tracking starts at all.
     */
    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;

    @Inject
    public MicronautExitProducerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService, MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        super(transactionMonitoringService);
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // Returning null means no tracking state; the paired end call then sees null and returns
        // early without reaching the superclass.
        if (!micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed()) {
            logger.trace("Returning as micronaut framework not being used");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // Null state comes from a begin call that bailed out, either above or in the superclass,
        // so there is no activity to close.
        if (state == null) {
            logger.trace("Returning as state being null");
            return;
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);
    }
    

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
