package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1;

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
 * Continues the subscribing transaction where an RxJava 1 subscriber receives items on a scheduler thread.
 */
@Singleton
public class RxJavaSubscriptionInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "RxJavaSubscriptionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * The description is scoped to rxjava1 and the name to the company prefix, so this interceptor
     * is told apart from the RxJava 2 consumer.
     */
    private static final String DESC = "reactive.rxjava1." + INTERCEPTOR;
    /**
     * This id comes from the enum's ordinal, so it shifts if registry entries are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RxJavaSubscriptionInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactive.rxjava1." + INTERCEPTOR);

    @Inject
    public RxJavaSubscriptionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        // Both arguments are passed through unchanged to the consumer base, which does the
        // continuing.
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
        // Must stay equal to the name the static logger is created with, so log output goes to one
        // category.
        return "com.fenvetra.tm.reactive.rxjava1." + INTERCEPTOR;
    }
}
