package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Exit call of a message sent on a Spring Integration channel; the channel's name, set when the
 * backend is resolved, is the exit's name.
 */
public class SpringExitCall extends CurrentExitCall {

    /**
     * Null until the backend resolver sets it. Until then getExitName falls back to the base
     * call's name.
     */
    private String channelName;

    public SpringExitCall(AFastTransactionExitPointInterceptor exitInterceptor) {
        super(exitInterceptor);
    }

    /**
     * Set by SpringIntegrationBackendResolver while it builds the identifying properties.
     */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * The channel name once known, else what the base call holds.
     */
    @Override
    public String getExitName() {
        return channelName != null ? channelName : super.getExitName();
    }
}
