package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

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
 * Continues the subscribing transaction where a Reactive Streams subscriber receives signals (onNext, onComplete, onError) on another thread.
 */
@Singleton
public class ReactiveStreamsConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "ReactiveStreamsConsumerInterceptor";
    /**
     * The name is the package prefix plus the interceptor's simple name, so it stays unique among
     * the interceptors.
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "reactive.streams." + INTERCEPTOR;
    /**
     * The id is the position of this entry in the registry's Id enum. Reordering that enum changes
     * the id this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactiveStreamsConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactive." + INTERCEPTOR);

    @Inject
    public ReactiveStreamsConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        // The consumer base also takes the async correlation repository, which the producer base
        // does not take.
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
        // Returns the same name the static logger is created with. Change both together so that
        // logging stays under one category.
        return "com.fenvetra.tm.reactive." + INTERCEPTOR;
    }
}
