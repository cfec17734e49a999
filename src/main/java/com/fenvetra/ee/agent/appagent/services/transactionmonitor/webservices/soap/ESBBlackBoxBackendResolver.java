package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backend of an outgoing SOAP call made into an ESB that the agent sees only as a black box: the
 * backend is named after the class that sends the message (the ESB's endpoint or dispatcher), since the
 * message gives no destination of its own. The backends are ESB exits.
 */
public class ESBBlackBoxBackendResolver extends AFastBackendResolver {

    public static final String ESB_CLASS = "ESB";

    public ESBBlackBoxBackendResolver() {
        super();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    /**
     * A non-empty className wins. Otherwise the runtime class name of the invoked object is used,
     * or null when there is none. For example, className "" with an invoked object of class a.B
     * gives "a.B".
     */
    static String endpointName(Object invokedObject, String className) {
        if (className != null && !className.isEmpty()) {
            return className;
        }
        return invokedObject == null ? null : invokedObject.getClass().getName();
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // No className is passed, so the key is always the invoked object's runtime class name,
        // even when generateIdentifyingProperties was given a className.
        return endpointName(invokedObject, null);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) throws Exception {
        String name = endpointName(invokedObject, className);
        // Without a name the call gets no identifying properties at all.
        if (name == null) {
            return null;
        }
        // Holds the single ESB_CLASS entry, which generateDisplayName reads back as the display
        // name.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(ESB_CLASS, name);
        return properties;
    }

    @Override
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                                             CurrentExitCall exitCall) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("exit-point-type", "SOAP");
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Only the ESB_CLASS option has a runtime value. Any other option, or a null one, gives
        // null.
        return bio != null && ESB_CLASS.equals(bio.getName()) ? endpointName(invokedObject, null) : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return identifyingProperties == null ? null : identifyingProperties.get(ESB_CLASS);
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return ":";
    }

    @Override
    public String[] getInputArray() {
        // One input slot.
        return new String[1];
    }
}
