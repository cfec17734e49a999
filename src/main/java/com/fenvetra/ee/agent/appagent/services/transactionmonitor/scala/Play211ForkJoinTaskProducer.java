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
 * Marks a task submitted to Play 2.1.1's fork-join pool with the submitting transaction, so the consumer continues it on the worker thread.
 */
@Singleton
public class Play211ForkJoinTaskProducer extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "Play211ForkJoinTaskProducer";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "scala.play211.forkjoin." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum. Reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Play211ForkJoinTaskProducer.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public Play211ForkJoinTaskProducer(Lazy<TransactionMonitoringService> transactionMonitoringService) {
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
