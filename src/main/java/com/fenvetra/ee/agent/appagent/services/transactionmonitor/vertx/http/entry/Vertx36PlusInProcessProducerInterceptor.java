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
 * Marks work a Vert.x 3.6+ HTTP server request hands to its context (runOnContext, executeBlocking) with the request's transaction, so the consumer side continues it. Does nothing while Vert.x HTTP monitoring is off.
 */
@Singleton
public class Vertx36PlusInProcessProducerInterceptor extends ASwitchableInProcessProducerInterceptor {
    /**
     * One base string builds the name, the description and the logger name.
     */
    private static final String INTERCEPTOR = "Vertx36PlusInProcessProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.Vertx36PlusInProcessProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public Vertx36PlusInProcessProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, VertxHttpConfiguration vertxHttpConfiguration) {
        // The base class receives the text it uses when it returns because monitoring is off.
        super(transactionMonitoringService, "Returning as Vert.x HTTP monitoring is disabled");
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    @Override
    protected boolean isMonitoringOn() {
        // Read on every call, so switching the property takes effect without re-instrumenting.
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
        return logger;
    }
}
