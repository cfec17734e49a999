package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks an RxJava 2 subscription (subscribeActual) with the transaction that subscribes, so the consumer interceptor continues it on the scheduler thread that delivers the items.
 */
@Singleton
public class RxJava2ProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "RxJava2ProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * The description carries the rxjava2 scope, separating this from the Reactive Streams
     * producer.
     */
    private static final String DESC = "reactive.rxjava2." + INTERCEPTOR;
    /**
     * The id is the registry enum's ordinal, so it changes if the enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RxJava2ProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactive.rxjava2." + INTERCEPTOR);

    @Inject
    public RxJava2ProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        // The producer base needs only the monitoring service.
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
        // Unlike the consumers, this hands the base the logger instance itself.
        return logger;
    }
}
