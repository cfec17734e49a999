package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautFrameworkIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Continues, on the Netty event loop thread that reads the response of a Micronaut HTTP client call, the transaction that made the call. Only acts when the application runs on Micronaut.
 */
@Singleton
public class MicronautExitConsumerInterceptor extends ASwitchableInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "MicronautExitConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.micronaut.netty." + INTERCEPTOR;
    /**
     * The ID is the enum ordinal, so it must stay in step with the order of the registry's Id
     * constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautExitConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.micronaut." + INTERCEPTOR);
    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;

    @Inject
    public MicronautExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository, MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        // The superclass gets this class's logger together with the text that goes with the
        // Micronaut check in isMonitoringOn.
        super(transactionMonitoringService, asyncCorrelationADDRepository, logger, "Returning as micronaut framework not being used");
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    /**
     * The switch is the Micronaut check alone. The check looks through the calling thread's
     * context loader. Until Micronaut has been found once, the answer can differ from thread to
     * thread.
     */
    @Override
    protected boolean isMonitoringOn() {
        return micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed();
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
        // This is the same name the static logger is created with. Keep the two in step.
        return "com.fenvetra.tm.netty.v4.micronaut." + INTERCEPTOR;
    }
}
