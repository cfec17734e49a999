package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the Callable a JAX-RS resource method returns with the request's transaction, so JaxRsCallableConsumerInterceptor continues it on the thread that runs the Callable.
 */
@Singleton
public class JaxRsCallableProducerInterceptor extends ASwitchableInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "JaxRsCallableProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.jaxrs." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCallableProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs." + INTERCEPTOR);
    private final JaxRsConfiguration jaxRsConfiguration;

    @Inject
    public JaxRsCallableProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, JaxRsConfiguration jaxRsConfiguration) {
        // This text goes to the base class for the case where hand-off is switched off.
        super(transactionMonitoringService, "Returning as JAX-RS callable hand-off is disabled");
        this.jaxRsConfiguration = jaxRsConfiguration;
    }

    @Override
    protected boolean isMonitoringOn() {
        // Reads the volatile switch in JaxRsConfiguration each time, so a property change applies
        // to later checks without a restart.
        return jaxRsConfiguration.isCallableHandoffEnabled();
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
