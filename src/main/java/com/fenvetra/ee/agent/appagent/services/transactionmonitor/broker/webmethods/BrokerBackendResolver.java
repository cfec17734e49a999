package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves a broker publish to its backend: broker host, broker name and destination, displayed
 * as "name@host/destination".
 */
public class BrokerBackendResolver extends AFastBackendResolver {

    public static final String HOST = "HOST";
    public static final String BROKER = "BROKER";
    public static final String DESTINATION = "DESTINATION";

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // The snapshot detail string is the cache key, so calls with the same broker name, host
        // and destination get the same key; anything but a BrokerExitCall has no key.
        return exitCall instanceof BrokerExitCall ? ((BrokerExitCall) exitCall).getWmBrokerSnapshotDetailString() : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        if (!(exitCall instanceof BrokerExitCall)) {
            // Without a BrokerExitCall there are no properties and so no backend.
            return null;
        }
        BrokerExitCall call = (BrokerExitCall) exitCall;
        // A LinkedHashMap keeps the order HOST, BROKER, DESTINATION.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // String.valueOf turns a missing host or broker name into "null"; the destination is never
        // null because getDestination substitutes the unknown destination.
        properties.put(HOST, String.valueOf(call.getBrokerHost()));
        properties.put(BROKER, String.valueOf(call.getBrokerName()));
        properties.put(DESTINATION, call.getDestination());
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        // Rebuilds the properties from the exit call alone; bio must not be null.
        Map<String, String> properties = generateIdentifyingProperties(invokedObject, null, null, null, null, null, exitCall);
        return properties == null ? null : properties.get(bio.getName());
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // Example: broker "b1", host "h" and destination "d" give "b1@h/d". Expects the properties
        // built above.
        return identifyingProperties.get(BROKER) + "@" + identifyingProperties.get(HOST) + "/" + identifyingProperties.get(DESTINATION);
    }
}
