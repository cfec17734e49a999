package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that intercepts Apache HTTP Client & works as correlation interceptor for
 * the call, in another thread. The idea is that the response from the Exit Point has been received
 * and processed and is now ready to merge into a transaction. At this point, what we want to do
 * is to merge this call into the transaction. We do this as an Activity that gets bound into the proper context.
 *
 */
@Singleton
public class ApacheHTTPAsyncClientConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientConsumerInterceptor";
    private static final String DESCRIPTION = "activity.consumer.ApacheHTTPAsyncClientConsumerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientConsumerInterceptor.ordinal();
    private static final String REQUEST_WRAPPER_KEYWORD = "RequestWrapper";
    private static final String REQUEST_FROM_WRAPPER_GETTER_CHAIN = "getOriginal()";
    private static final String LOGGER_NAME = "com.fenvetra.tm.apache.ApacheHTTPAsyncClientConsumerInterceptor";

    @Inject
    public ApacheHTTPAsyncClientConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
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
        return DESCRIPTION;
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A call with no arguments yields no payload, so there is nothing to correlate.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }

        Object httpRequest = paramValues[0];
        // The class-name substring test makes any class whose name contains "RequestWrapper" get
        // unwrapped. A wrapper that lacks getOriginal() yields whatever the getter utility returns
        // on failure.
        if (httpRequest != null && httpRequest.getClass().getName().contains(REQUEST_WRAPPER_KEYWORD)) {
            return ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, REQUEST_FROM_WRAPPER_GETTER_CHAIN);
        } else {
            return httpRequest;
        }
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

}
