package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs before AmazonSQS.receiveMessage(ReceiveMessageRequest): asks SQS to return the agent's
 * message attributes with the messages (SQS returns only the attributes a receive names), so the
 * consumer can read the correlation and trace headers. A request that already asks for "All" or
 * for a name is left as it is.
 */
@Singleton
public class SQSRequestMessageAttributeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqs.SQSRequestMessageAttributeInterceptor");

    /**
     * These must match the names the send interceptors write through MessageUtil.
     */
    static final String[] ATTRIBUTE_NAMES = {MessageUtil.CORRELATION_HEADER, MessageUtil.TRACEPARENT, MessageUtil.TRACESTATE};

    @Inject
    public SQSRequestMessageAttributeInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Without a request there is nothing to change.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        Object request = paramValues[0];
        try {
            Object names = ReflectionUtility.invokeMethod(request, "getMessageAttributeNames");
            // A result that is not a Collection, such as null, counts as asking for no names, so
            // all three are requested.
            Collection<?> current = names instanceof Collection ? (Collection<?>) names : new ArrayList<Object>();
            // "All" or ".*" already returns every attribute.
            if (current.contains("All") || current.contains(".*")) {
                return null;
            }
            List<String> missing = new ArrayList<String>();
            // Only names not yet asked for are added. For example, a request naming "traceparent"
            // gets "singularityheader" and "tracestate".
            for (String name : ATTRIBUTE_NAMES) {
                if (!current.contains(name)) {
                    missing.add(name);
                }
            }
            if (!missing.isEmpty()) {
                ReflectionUtility.invokeMethod(request, "withMessageAttributeNames", new Class<?>[]{Collection.class},
                        new Object[]{missing});
            }
        } catch (Exception e) {
            // Failures are only logged at debug and never thrown into the receive call.
            logger.debug("Unable to request SQS message attributes", e);
        }
        // No state is kept, because nothing is done after the receive.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}
