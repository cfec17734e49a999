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
 * Carries the sending transaction of a message sent to a remote actor with Akka 2.2+
 * (<code>RemoteActorRef.$bang(message, sender)</code>, the message being the correlation object) to the endpoint
 * writer thread that writes it, where the generic consumer continues it and
 * {@link Akka220RemoteProtocolTransactionDecorator} reports the exit.
 */
@Singleton
public class Akka220HeaderPropagationInterceptor extends ActivityInProcessProducerInterceptor {
    /**
     * One base string feeds the name, description and logger name, so the three stay in step.
     */
    private static final String INTERCEPTOR = "Akka220HeaderPropagationInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "akka.remote." + INTERCEPTOR;
    /**
     * The ID is the registry enum's ordinal, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Akka220HeaderPropagationInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public Akka220HeaderPropagationInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        // The service is passed lazily, so it is not resolved when this singleton is built.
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
        return logger;
    }
}
