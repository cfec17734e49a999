package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the Vert.x HTTP server response with the request's transaction when the request is handled, so the status code set later is reported against the request's URI. Does nothing while Vert.x HTTP monitoring is off.
 */
@Singleton
public class VertxHttpURITrackingProducerInterceptor extends ASwitchableInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "VertxHttpURITrackingProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpURITrackingProducerInterceptor.ordinal();
    /**
     * This logger is not passed to the superclass constructor; the superclass reaches it through
     * getLogger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxHttpURITrackingProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, VertxHttpConfiguration vertxHttpConfiguration) {
        // The message is the one used when the call returns early because isMonitoringOn is false.
        super(transactionMonitoringService, "Returning as Vert.x HTTP monitoring is disabled");
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    @Override
    protected boolean isMonitoringOn() {
        // This is asked on every call rather than cached at construction, so the current setting
        // applies.
        return vertxHttpConfiguration.isEnabled();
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

    @Override
    protected IADLogger getLogger() {
        // This returns the same static logger for every instance.
        return logger;
    }
}
