package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Continues, on the thread that receives a Ribbon (RxNetty) HTTP response, the transaction that made the call.
 */
@Singleton
public class RibbonConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "RibbonConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.ribbon." + INTERCEPTOR;
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ribbon." + INTERCEPTOR);

    @Inject
    public RibbonConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        // Lazy: the monitoring service is resolved on first use, not when the injector creates
        // this interceptor.
        super(transactionMonitoringService, asyncCorrelationADDRepository);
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
        // Built from INTERCEPTOR the same way as the logger field, so both name the same logger.
        return "com.fenvetra.tm.ribbon." + INTERCEPTOR;
    }
}
