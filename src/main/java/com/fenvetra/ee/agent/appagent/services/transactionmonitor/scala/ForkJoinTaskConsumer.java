package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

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
 * Continues the submitting transaction where a Scala fork-join worker runs the task.
 */
@Singleton
public class ForkJoinTaskConsumer extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "ForkJoinTaskConsumer";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "scala.forkjoin." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum. Reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ForkJoinTaskConsumer.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public ForkJoinTaskConsumer(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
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

    /**
     * Builds the same name the logger above was created with. Keep the two in step when renaming.
     */
    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.scala." + INTERCEPTOR;
    }
}
