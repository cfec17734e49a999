package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves IBM MQ puts and gets (the native MQ API) to their backend: the queue or topic the
 * interceptor read into the exit call, with the vendor "IBM MQ".
 */
@Singleton
public class MQHostResolver extends AFastBackendResolver {

    public static final String VENDOR_NAME = "IBM MQ";

    @Inject
    public MQHostResolver() {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        Map<String, String> properties = properties(exitCall);
        // The key is the map's toString, in the order the linked map keeps, for example
        // "{VENDOR=IBM MQ, DESTINATION_TYPE=QUEUE, DESTINATION=Q1}".
        return properties == null ? null : properties.toString();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        return properties(exitCall);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        Map<String, String> properties = properties(exitCall);
        return properties == null ? null : properties.get(bio.getName());
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        // "-" matches the separator JMSHostResolver uses in its display names.
        return "-";
    }

    private static Map<String, String> properties(CurrentExitCall exitCall) {
        if (!(exitCall instanceof JMSCurrentExitCall)) {
            return null;
        }
        JMSCurrentExitCall jmsCall = (JMSCurrentExitCall) exitCall;
        // This writes the vendor into the exit call itself, so later readers of the call also see
        // "IBM MQ". A vendor that is already set is kept.
        if (jmsCall.getVendorName() == null) {
            jmsCall.setVendorName(VENDOR_NAME);
        }
        return JMSHostResolver.identifyingProperties(jmsCall);
    }
}
