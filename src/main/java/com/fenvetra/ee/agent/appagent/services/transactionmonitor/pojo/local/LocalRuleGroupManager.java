package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the local rule groups by name (lower case). initRules resets the set; the agent carries
 * no built-in group, so the framework-support property selects among the groups held here.
 */
public class LocalRuleGroupManager {

    private final Map<String, LocalRuleGroup> groups = new LinkedHashMap<String, LocalRuleGroup>();

    public synchronized void initRules() {
        groups.clear();
    }

    public synchronized LocalRuleGroup getGroup(String name) {
        // The lookup trims and lower-cases the name, so " ABC " finds the key "abc". Keys must
        // therefore be stored trimmed and in lower case.
        return name == null ? null : groups.get(name.trim().toLowerCase());
    }

    public synchronized Collection<LocalRuleGroup> getAllGroups() {
        // Returns a copy in insertion order, so callers can iterate it while the groups change.
        return new ArrayList<LocalRuleGroup>(groups.values());
    }
}
