package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hooks up, at start, the listeners of the controller's configuration that nothing else creates:
 * the end-user monitoring configuration, with its rule applier.
 */
@Singleton
public class ServiceConfigListenersInitializer {

    @Inject
    public ServiceConfigListenersInitializer(IConfigManager configManager, EUMRuleApplier eumRuleApplier) {
        // Runs in the constructor, so creating this singleton through injection is what wires the
        // end-user monitoring configuration to the config manager.
        AgentEUMConfiguration.getInstance().init(configManager, eumRuleApplier);
    }
}
