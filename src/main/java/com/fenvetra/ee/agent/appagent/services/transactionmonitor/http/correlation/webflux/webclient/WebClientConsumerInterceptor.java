package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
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
public class WebClientConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "WebClientConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.webclient." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientConsumerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webclient." + INTERCEPTOR);
    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                  AsyncCorrelationADDRepository asyncCorrelationADDRepository, WebClientConfiguration webClientConfiguration) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.webClientConfiguration = webClientConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!webClientConfiguration.isEnabled()) {
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!webClientConfiguration.isEnabled()) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
        return "com.fenvetra.tm.webclient." + INTERCEPTOR;
    }
}
