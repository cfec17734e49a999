package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the custom activity (in-process producer/consumer correlation) rules: it binds the
 * activity interceptors and applies the current rule set; a new set from the configuration
 * replaces the applied one.
 */
@Singleton
public class CustomActivityRuleApplier implements IRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomActivityRuleApplier");

    private final IBCIEngineService bciEngine;
    private RuleSetApplier ruleSetApplier;
    /**
     * Remembers the last apply or unapply, so a rule set that arrives later is applied only while
     * the applier is applied.
     */
    private boolean applied;

    @Inject
    public CustomActivityRuleApplier(IBCIEngineService bciEngine)
    {
        this.bciEngine = bciEngine;
    }

    @Override
    public void bindInterceptors()
    {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // Without an injector no interceptors are bound and this call does nothing.
        if (dagger != null)
        {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.genericConsumerInterceptor());
        }
    }

    @Override
    public synchronized void apply()
    {
        // Set even when there is no rule set yet, so setRuleSet applies one that arrives later.
        applied = true;
        if (ruleSetApplier != null)
        {
            ruleSetApplier.applyRules();
        }
    }

    @Override
    public synchronized void unapply()
    {
        applied = false;
        if (ruleSetApplier != null)
        {
            ruleSetApplier.unapplyRules();
        }
    }

    /**
     * Takes the rules of the current custom activity definitions; when the applier is applied, the
     * old rules are withdrawn and the new ones applied.
     */
    public synchronized void setRuleSet(RuleSet ruleSet)
    {
        // The old rules are withdrawn whether or not the applier is applied, so they never stay
        // active next to the new ones.
        if (ruleSetApplier != null)
        {
            ruleSetApplier.unapplyRules();
        }
        // A null rule set leaves nothing to apply; apply and unapply then only record the state.
        ruleSetApplier = ruleSet == null ? null : new RuleSetApplier(logger, bciEngine, ruleSet);
        if (applied && ruleSetApplier != null)
        {
            ruleSetApplier.applyRules();
        }
    }
}
