package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Continues, on the reactor thread that delivers a Spring WebClient response, the transaction that made the call, so the work done on the response is part of it. Does nothing while WebClient monitoring is off.
 */
@Singleton
public class WebClientConsumerInterceptor extends ASwitchableInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "WebClientConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.webclient." + INTERCEPTOR;
    /**
     * ID is an enum ordinal, so it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webclient." + INTERCEPTOR);
    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository, WebClientConfiguration webClientConfiguration) {
        // The message text goes with the off case that isMonitoringOn reports.
        super(transactionMonitoringService, asyncCorrelationADDRepository, logger, "Returning as WebClient configuration is disabled");
        this.webClientConfiguration = webClientConfiguration;
    }

    @Override
    protected boolean isMonitoringOn() {
        // Read on every call, so a change to enable-spring-webclient takes effect on the next
        // response without rebinding.
        return webClientConfiguration.isEnabled();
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
        // This must stay the same string as the logger name above:
        // "com.fenvetra.tm.webclient.WebClientConsumerInterceptor".
        return "com.fenvetra.tm.webclient." + INTERCEPTOR;
    }
}
