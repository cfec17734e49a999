package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named, fixed set of rules that are applied and removed together. Equal rules count once.
 */
public class RuleSet {

    private final String name;
    private final Set<AClassTransformationRule> rules;

    /**
     * Copies into an insertion-ordered set: the caller's order is kept, rules equal by their
     * equals and hashCode collapse to one, and later changes to the caller's set do not show here.
     */
    public RuleSet(String name, Set<? extends AClassTransformationRule> rules) {
        this.name = name;
        this.rules = Collections.unmodifiableSet(new LinkedHashSet<AClassTransformationRule>(rules));
    }

    public String getName() {
        return name;
    }

    /**
     * Read-only; adding or removing through it throws UnsupportedOperationException.
     */
    public Set<AClassTransformationRule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return name + " (" + rules.size() + " rules)";
    }
}
