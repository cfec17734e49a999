package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Continues the request's transaction where the Vert.x HTTP server response is ended, so its status code is reported within it. Does nothing while Vert.x HTTP monitoring is off.
 */
@Singleton
public class VertxHttpStatusCodeConsumerInterceptor extends ASwitchableInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "VertxHttpStatusCodeConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpStatusCodeConsumerInterceptor.ordinal();
    /**
     * This name must stay the same as the one getLoggerName builds, since both describe this
     * interceptor's logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxHttpStatusCodeConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository, VertxHttpConfiguration vertxHttpConfiguration) {
        // The message is the one used when the call returns early because isMonitoringOn is false.
        super(transactionMonitoringService, asyncCorrelationADDRepository, logger, "Returning as Vert.x HTTP monitoring is disabled");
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
    public String getLoggerName() {
        // This repeats the logger name built above; change both together.
        return "com.fenvetra.tm.vertx.http." + INTERCEPTOR;
    }
}
