package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link RuleSetApplier} whose rules can change after it is built: rules added or removed while
 * the set is applied take effect at once.
 */
public class ModifiableRuleSetApplier extends RuleSetApplier {

    private final Set<AClassTransformationRule> rules;

    public ModifiableRuleSetApplier(IADLogger logger, IBCIEngineService bciEngine, RuleSet ruleSet) {
        super(logger, bciEngine, ruleSet);
        // Its own copy of the rule set's rules, so adding or removing here leaves the RuleSet
        // unchanged.
        this.rules = new LinkedHashSet<AClassTransformationRule>(ruleSet.getRules());
    }

    @Override
    protected synchronized Collection<AClassTransformationRule> getRules() {
        // A snapshot, so callers iterating it are not affected by a later addRule or removeRule.
        return Collections.unmodifiableSet(new LinkedHashSet<AClassTransformationRule>(rules));
    }

    public synchronized void addRule(AClassTransformationRule rule) {
        // Before the set is applied, only this set changes and the engine is not touched.
        // Duplicates are ignored.
        if (rules.add(rule) && isApplied()) {
            getBciEngine().geTransformationRuleEngine().registerTransformationRule(rule);
            retransform(Collections.singleton(rule), "addRule");
        }
    }

    public synchronized void removeRule(AClassTransformationRule rule) {
        // Only a rule actually held is unregistered and has its classes retransformed.
        if (rules.remove(rule) && isApplied()) {
            getBciEngine().geTransformationRuleEngine().unregisterTransformationRule(rule);
            retransform(Collections.singleton(rule), "removeRule");
        }
    }
}
