package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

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
 * Continues, on the event loop thread that handles a Vert.x HTTP client response, the transaction that made the call. Does nothing while Vert.x HTTP monitoring is off.
 */
@Singleton
public class VertxClientConsumerInterceptor extends ASwitchableInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "VertxClientConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.vertx.http." + INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxClientConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxClientConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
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
