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
 * Continues the sending transaction where a local Akka actor processes the message (ActorCell.invoke).
 */
@Singleton
public class AkkaLocalActorConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "AkkaLocalActorConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "akka.local." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum. Reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public AkkaLocalActorConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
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
