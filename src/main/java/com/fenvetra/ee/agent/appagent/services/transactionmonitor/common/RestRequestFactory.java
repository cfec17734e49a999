/*
 * Injectable singleton that hands out the agent REST request factory, delegating each call to the
 * static accessor so callers receive it through injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RestRequestFactory {

    @Inject
    public RestRequestFactory() {
    }

    public IAgentRestRequestFactory agentRestRequestFactory() {
        return AgentRestRequestFactory.getAgentRESTRequestFactory();
    }
}
