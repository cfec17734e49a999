package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands the transaction of a Jetty 12 async HTTP client call over to the thread that completes it: the rule marks the request the call is queued with, and the consumer side continues the transaction when the response listener runs.
 */
@Singleton
public class JettyV12AsyncExitProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "JettyV12AsyncExitProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.jetty.v12.http." + INTERCEPTOR;
    /**
     * The id is the enum ordinal, so reordering the registry's Id enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV12AsyncExitProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jetty." + INTERCEPTOR);

    @Inject
    public JettyV12AsyncExitProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        // The service is passed as a dagger Lazy, so it is not created until the first get().
        super(transactionMonitoringService);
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
        // The base class logs through this interceptor's logger.
        return logger;
    }
}
