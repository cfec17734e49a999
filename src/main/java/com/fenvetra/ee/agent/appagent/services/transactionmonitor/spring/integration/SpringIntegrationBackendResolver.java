package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the backend of a message sent on a Spring Integration channel after the channel: its
 * component name, or its class name when it has none. The backends are custom exits of type
 * "Spring Integration".
 */
public class SpringIntegrationBackendResolver extends AFastBackendResolver {

    public static final String CHANNEL = "CHANNEL";
    static final String EXIT_POINT_TYPE = "Spring Integration";

    /**
     * The constructor is private, so getInstance is the only way to get one. The class has no
     * instance fields, so sharing it across calls holds no per-call state.
     */
    private static final SpringIntegrationBackendResolver INSTANCE = new SpringIntegrationBackendResolver();

    private SpringIntegrationBackendResolver() {
        super();
    }

    public static SpringIntegrationBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // Two channels with the same name give the same key.
        return channelName(invokedObject);
    }

    static String channelName(Object channel) {
        if (channel == null) {
            return null;
        }
        String name = SpringIntegrationHelper.getComponentName(channel);
        // An empty component name counts as none. Example: an unnamed channel of class
        // org.springframework.integration.channel.DirectChannel is named by that full class name.
        return name == null || name.isEmpty() ? channel.getClass().getName() : name;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) throws Exception {
        String name = channelName(invokedObject);
        // No channel gives null, not an empty map, so there are no identifying properties.
        if (name == null) {
            return null;
        }
        // Side effect: the exit call learns its channel name here, and getExitName reports it from
        // then on.
        if (exitCall instanceof SpringExitCall) {
            ((SpringExitCall) exitCall).setChannelName(name);
        }
        // The one entry sits under CHANNEL, the same key getRuntimeValueForIdentifyingProperty
        // checks and generateDisplayName reads back.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(CHANNEL, name);
        return properties;
    }

    @Override
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                                             CurrentExitCall exitCall) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("exit-point-type", EXIT_POINT_TYPE);
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Only the CHANNEL option has a runtime value. Any other option, or none, gives null.
        return bio != null && CHANNEL.equals(bio.getName()) ? channelName(invokedObject) : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // The display name is the channel name itself.
        return identifyingProperties == null ? null : identifyingProperties.get(CHANNEL);
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return ":";
    }

    @Override
    public String[] getInputArray() {
        return new String[1];
    }
}
