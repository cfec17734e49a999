package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.util.version.ControllerVersion;

/**
 * The agent's channel to the controller: it registers the node and keeps the ids and names that
 * the controller gave it.
 */
public interface IConfigurationChannel {

    String getAccountGUID();

    String getApplicationID();

    String getApplicationName();

    long getComponentID();

    String getComponentIDString();

    String getComponentName();

    String getComponentNodeName();

    IConfigurationChannelContext getConfigurationContext();

    String getControllerGUID();

    String getControllerHost();

    int getControllerPort();

    ControllerVersion getControllerVersion();

    String getMachineID();

    long getNodeID();

    String getNodeIDString();

    IControllerTimeSkewHandler getSkewHandler();

    boolean isAgentEnabled();

    boolean isComponentNameGenerated();

    boolean isControllerCommunicationActive();

    boolean isInitialized();

    boolean isRegistered();

    boolean isRegisteredAndAgentEnabled();

    boolean isSelfService();

    boolean isTestMode();

    void receivedContinuingTranFromSameComponent(String componentId);

    /**
     * These listeners are told again whenever the controller's id changes, not just at the first
     * registration.
     */
    void registerControllerGuidUpdateListener(IConfigChannelRegistrationCompleteListener listener);

    /**
     * These listeners are told once the node has registered with the controller.
     */
    void registerRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener listener);
}
