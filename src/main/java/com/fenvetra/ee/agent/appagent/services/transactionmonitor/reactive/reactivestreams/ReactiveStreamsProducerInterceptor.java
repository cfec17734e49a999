package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks a Reactive Streams subscription (Publisher.subscribe) with the transaction that subscribes, so the consumer interceptor continues it on the thread that delivers the signals.
 */
@Singleton
public class ReactiveStreamsProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "ReactiveStreamsProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "reactive.streams." + INTERCEPTOR;
    /**
     * The id is the enum's ordinal, so it moves if entries are inserted or reordered in the
     * registry's Id enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactiveStreamsProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactive." + INTERCEPTOR);

    @Inject
    public ReactiveStreamsProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        // Unlike the consumer side, the producer base needs only the monitoring service and no
        // correlation repository.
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
        // Producers hand the base their logger instance, while the consumer interceptors only
        // report a logger name.
        return logger;
    }
}
