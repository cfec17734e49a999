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
 * Marks a message sent to a local Akka actor (tell) with the sending transaction, so the consumer interceptor continues it when the actor processes the message.
 */
@Singleton
public class AkkaLocalActorProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "AkkaLocalActorProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "akka.local." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum. Reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public AkkaLocalActorProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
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
