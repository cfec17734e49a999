/*
 * Carries the outcome of resolving a transaction: the set of matching custom rules, the matching
 * names, the single matched definition and a lockdown-override flag. The flag can be set directly
 * or derived from a matched definition, and whichever call comes last wins. toString renders these
 * values as readable text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Set;

/**
 * Represents a transaction that has been resolved to a name (or names).
 */
public class ResolvedTransaction {


    private Set<CustomMatchPointDefinition> matchingCustomRules;
    private Set<String> matchingNames;
    private CustomMatchPointDefinition customMatchPointDef;

    /**
     * Whether this transaction overrides the bt lockdown.
     */
    private boolean btLockdownOverriden = false;

    /**
     * Leaves the rules and names null, so toString then reports "No Transaction resolved" and
     * names as null.
     */
    public ResolvedTransaction() {
    }

    /**
     * Stores the given set reference itself rather than a copy.
     */
    public ResolvedTransaction(Set<CustomMatchPointDefinition> matchingCustomRules) {
        this.matchingCustomRules = matchingCustomRules;
    }

    public Set<CustomMatchPointDefinition> getMatchingCustomRules() {
        return matchingCustomRules;
    }

    public Set<String> getMatchingNames() {
        return matchingNames;
    }

    public void setMatchingNames(Set<String> matchingNames) {
        this.matchingNames = matchingNames;
    }

    public void setBtLockdownOverriden(boolean btLockdownOverriden) {
        this.btLockdownOverriden = btLockdownOverriden;
    }

    /**
     * Whether this bt is overriding the bt lockdown.
     */
    public boolean isBtLockdownOverriden() {
        return btLockdownOverriden;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        if (matchingCustomRules != null) {
            for (CustomMatchPointDefinition customDef : matchingCustomRules) {
                sb.append(customDef.getName());

                // A comma follows every name, including the last, once there are two or more
                // rules: rules A and B give "A,B,", and a single rule gives just its name.
                if (matchingCustomRules.size() > 1) {
                    sb.append(",");
                }
            }


        } else {
            sb.append("No Transaction resolved");
        }

        // A null matchingNames is printed as "null" by String.format.
        return String.format(
                "Resolved Transaction\n" +
                        "   matchingNames=[%s]" +
                        "\n" +
                        "   CustomMatchPointDefinition(s)=[%s]",
                matchingNames,
                sb.toString()
        );
    }

    public void setMatchedCustomMatchPointDefinition(CustomMatchPointDefinition def) {
        customMatchPointDef = def;
        // def is dereferenced, so it must not be null. The flag becomes false when the definition
        // has no rule, and it overwrites any value set earlier through setBtLockdownOverriden.
        btLockdownOverriden = def.getMatchPointRule() != null ? def.getMatchPointRule().isOverrideLockdown() : false;
    }

    public CustomMatchPointDefinition getMatchedCustomMatchPointDefinition() {
        return customMatchPointDef;
    }
}
