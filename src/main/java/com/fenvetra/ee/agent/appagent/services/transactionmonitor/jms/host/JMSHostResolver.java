package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSCurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves a message send to its backend: the destination's kind and name and the provider's
 * vendor identify it, and it is displayed as "vendor-kind-destination", e.g.
 * "ActiveMQ-QUEUE-orders".
 */
public class JMSHostResolver extends AFastBackendResolver {

    public static final String DESTINATION_TYPE = "DESTINATION_TYPE";
    public static final String DESTINATION = "DESTINATION";
    public static final String VENDOR = "VENDOR";

    /**
     * A single shared instance. The constructor is protected so that subclasses can still be made.
     */
    private static final JMSHostResolver INSTANCE = new JMSHostResolver();

    protected JMSHostResolver() {
    }

    public static JMSHostResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // The cache key is the display name, so calls with equal vendor, kind and destination
        // share one key. It is null for non-JMS calls and for calls with no destination.
        return exitCall instanceof JMSCurrentExitCall ? displayName(identifyingProperties((JMSCurrentExitCall) exitCall)) : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        return exitCall instanceof JMSCurrentExitCall ? identifyingProperties((JMSCurrentExitCall) exitCall) : null;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        if (!(exitCall instanceof JMSCurrentExitCall)) {
            return null;
        }
        Map<String, String> properties = identifyingProperties((JMSCurrentExitCall) exitCall);
        // The option's name is looked up among VENDOR, DESTINATION_TYPE and DESTINATION; any other
        // name gives null.
        return properties == null ? null : properties.get(bio.getName());
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return displayName(identifyingProperties);
    }

    /**
     * The identifying properties of a message exit call; null when its destination is not known.
     */
    public static Map<String, String> identifyingProperties(JMSCurrentExitCall exitCall) {
        if (exitCall.getDestinationName() == null) {
            return null;
        }
        // The linked map keeps the order VENDOR, DESTINATION_TYPE, DESTINATION, which the display
        // name and MQHostResolver's cache key rely on.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // A missing vendor becomes "JMS".
        properties.put(VENDOR, exitCall.getVendorName() == null ? JMSProviderResolver.UNKNOWN_VENDOR : exitCall.getVendorName());
        properties.put(DESTINATION_TYPE, exitCall.getType().name());
        // The "Temporary " prefix keeps a temporary destination apart from a permanent destination
        // of the same name. For example, "replies" becomes "Temporary replies".
        properties.put(DESTINATION, (exitCall.getIsTemporaryDestination() ? "Temporary " : "") + exitCall.getDestinationName());
        return properties;
    }

    static String displayName(Map<String, String> properties) {
        if (properties == null) {
            return null;
        }
        // For example, {VENDOR=JMS, DESTINATION_TYPE=TOPIC, DESTINATION=Temporary replies} gives
        // "JMS-TOPIC-Temporary replies".
        return properties.get(VENDOR) + "-" + properties.get(DESTINATION_TYPE) + "-" + properties.get(DESTINATION);
    }
}
