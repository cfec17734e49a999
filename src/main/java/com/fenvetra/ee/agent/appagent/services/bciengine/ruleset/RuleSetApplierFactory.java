package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes {@link RuleSetApplier}s, so that callers can be given other appliers.
 */
@Singleton
public class RuleSetApplierFactory {

    /**
     * No-argument constructor for the injector.
     */
    @Inject
    public RuleSetApplierFactory() {
    }

    /**
     * Each call makes a new applier with its own applied flag; two appliers for the same set do
     * not see each other's state.
     */
    public RuleSetApplier create(IADLogger logger, IBCIEngineService bciEngine, RuleSet ruleSet) {
        return new RuleSetApplier(logger, bciEngine, ruleSet);
    }
}
