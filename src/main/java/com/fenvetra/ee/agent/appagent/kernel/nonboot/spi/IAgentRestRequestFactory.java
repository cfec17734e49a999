package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IAgentRestRequestFactory {
}
