package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the transformation rules of custom interceptors, which extensions add at run time.
 * Rules added after apply are applied when apply runs again.
 */
@Singleton
public class CustomRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.custom.CustomRuleApplier");

    private final IBCIEngineService bciEngine;
    /**
     * A set, so a rule equal to one already held is not added a second time.
     */
    private final Set<TransformationRule> rules = new HashSet<TransformationRule>();
    /**
     * Non-null only while a rule set is applied; every access happens under this object's lock.
     */
    private RuleSetApplier applier;

    @Inject
    public CustomRuleApplier(IBCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
    }

    public synchronized void addRule(TransformationRule rule) {
        rules.add(rule);
    }

    @Override
    public void bindInterceptors() {
        // custom interceptors are bound by whoever adds their rules
    }

    @Override
    public synchronized void apply() {
        // Undoing the previous set first makes each apply replace the applied rules instead of
        // stacking a second set on top.
        unapply();
        // With no rules, nothing remains applied after this call.
        if (rules.isEmpty()) {
            return;
        }
        // Works on a copy, so rules added later change nothing until apply runs again.
        applier = new RuleSetApplier(logger, bciEngine, new RuleSet("Custom Interceptor Rules", new HashSet<TransformationRule>(rules)));
        applier.applyRules();
    }

    @Override
    public synchronized void unapply() {
        if (applier != null) {
            applier.unapplyRules();
            // Cleared so that a second unapply does nothing.
            applier = null;
        }
    }
}
