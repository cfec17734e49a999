/*
 * Runs the consumer side of a Jersey callable handoff through the in-process activity consumer
 * base class. Begin and end both return early on agent threads and when callable handoff is
 * disabled in JaxRsConfiguration. Begin also requires the invoked object's task to hold a non-null
 * val$ar value, read by reflection. A ReflectionException from that read gives a null state, and
 * end delegates to the base class only when the state is non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Consumer side of a Jax-RS callable handoff: lets the thread running the task join the asynchronous BT.
 */
@Singleton
public class JaxRsCallableConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    /**
     * The id is the ordinal of this interceptor's constant in the registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCallableConsumerInterceptor.ordinal();
    private static final String INTERCEPTOR = "JaxRsCallableConsumerInterceptor";

    /**
     * The same name is also returned by getLoggerName.
     */
    private static final String LOGGER_NAME = "com.fenvetra.async." + INTERCEPTOR;
    private static final IADLogger jaxRsLogger = ADLoggerFactory.getLogger(LOGGER_NAME);

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey." + INTERCEPTOR;

    private final JaxRsConfiguration jaxRsConfiguration;

    @Inject
    public JaxRsCallableConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                            JaxRsConfiguration jaxRsConfiguration,
                                            AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService,
                asyncCorrelationADDRepository);
        this.jaxRsConfiguration = jaxRsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, final int transformationId) {

        // The flag is true only when the current thread is not an AgentThread and callable handoff
        // is enabled.
        boolean continueAfterExceptionHandling = !inAgentThread() && this.jaxRsConfiguration.isCallableHandoffEnabled();

        if (!continueAfterExceptionHandling) {
            return null;
        }

        try {
            // If the task.val$ar chain yields null, the base class is not called and begin returns
            // null.
            if (!isAsyncResponderAvailable(invokedObject)) {
                return null;
            }
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } catch (final ReflectionException e) {
            if (!e.isCached()) {
                jaxRsLogger.debug("Field not available, won't call super", e);
            }
        }
        return null;
    }

    /**
     * The check is a plain instanceof test on the current thread.
     */
    boolean inAgentThread() { return Thread.currentThread() instanceof AgentThread; }

    /**
     * A ReflectionException propagates to the caller; onMethodBeginTracked catches it.
     */
    boolean isAsyncResponderAvailable(final Object invokedObject) throws ReflectionException {
        return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, "task.val$ar") != null;
    }


    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className,
                                   final String methodName, final Object[] paramValues,
                                   final Throwable thrownException, final Object returnValue, final int transformationId) {

        // The condition is evaluated again rather than taken from the state, so a configuration
        // change between begin and end can skip the base end.
        boolean continueAfterExceptionHandling = !inAgentThread() && this.jaxRsConfiguration.isCallableHandoffEnabled();

        if (!continueAfterExceptionHandling) {
            return;
        }

        // A null state means begin returned early, so there is nothing for the base class to
        // close.
        if (state != null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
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
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        // This returns the same name that was used to create jaxRsLogger.
        return LOGGER_NAME;
    }
}
