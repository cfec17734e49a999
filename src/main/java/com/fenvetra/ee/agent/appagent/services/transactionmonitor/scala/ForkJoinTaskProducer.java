package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks a task submitted to Scala's fork-join pool (Future bodies, execution contexts) with the submitting transaction, so the consumer continues it on the worker thread.
 */
@Singleton
public class ForkJoinTaskProducer extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "ForkJoinTaskProducer";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "scala.forkjoin." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum. Reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ForkJoinTaskProducer.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public ForkJoinTaskProducer(Lazy<TransactionMonitoringService> transactionMonitoringService) {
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

    /**
     * Hands this class's logger to the base class, so its messages appear under this interceptor's
     * category.
     */
    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
