/*
 * Supplies IAgentRestRequestFactory to Dagger by calling getAgentRESTRequestFactory on the given
 * AgentKernel module each time get() runs.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentRESTRequestFactoryFactory
    implements Factory<IAgentRestRequestFactory> {
  private final AgentKernel module;

  public AgentKernel_GetAgentRESTRequestFactoryFactory(AgentKernel module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentRestRequestFactory get() {
    // A null result is rejected with a NullPointerException carrying this message instead of being
    // returned.
    return Preconditions.checkNotNull(
        module.getAgentRESTRequestFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentRestRequestFactory> create(AgentKernel module) {
    return new AgentKernel_GetAgentRESTRequestFactoryFactory(module);
  }
}
