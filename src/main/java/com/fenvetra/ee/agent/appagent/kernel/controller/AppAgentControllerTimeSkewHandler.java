package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.AControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent's time skew handler: it asks the controller the configuration channel talks to, and
 * tells the agent delegate when the skew changes.
 */
public class AppAgentControllerTimeSkewHandler extends AControllerTimeSkewHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.TimeSkewHandler");

    private final IConfigurationChannel channel;

    public AppAgentControllerTimeSkewHandler(IConfigurationChannel channel) {
        this.channel = channel;
    }

    @Override
    public String getControllerHost() {
        return channel.getControllerHost();
    }

    @Override
    public int getControllerPort() {
        return channel.getControllerPort();
    }

    @Override
    public String getMachineID() {
        return channel.getMachineID();
    }

    @Override
    public String getComponentNodeId() {
        return channel.isRegistered() ? channel.getNodeIDString() : null;
    }

    @Override
    public SimpleHttpClientWrapper getHttpClient() {
        return null;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    protected void onSkewChanged() {
        AgentDelegateFactory.getAgentDelegate().notifySkewChange(this);
    }

    @Override
    public void run() {
        if (channel.isRegistered()) {
            super.run();
        }
    }
}
