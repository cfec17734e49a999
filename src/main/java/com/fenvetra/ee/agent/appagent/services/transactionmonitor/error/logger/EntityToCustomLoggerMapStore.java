package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

// This class currently manages Custom Loggers at both the BT and the Application level.
public class EntityToCustomLoggerMapStore {

    // Map of business transaction entity IDs and the CustomLogger associated
    // with them (in case of BT rules).
    private static AtomicReference<Map<Long, HashSet<CustomLoggerMatchRuleContext>>> bTCustomLoggerMap = new AtomicReference<>();

    /**
     * Set of rule contexts that apply to every business transaction without a BT-specific entry;
     * null until first set.
     */
    private static AtomicReference<HashSet<CustomLoggerMatchRuleContext>> appCustomLoggerMap = new AtomicReference<>();

    /**
     * A BT-specific entry wins outright: if the BT ID is mapped, only its own set decides and the
     * application-level set is never consulted, even when the BT set lacks the rule.
     */
    public static boolean shouldApplyOnEntity(CustomLoggerMatchRuleContext ruleContext, long btId) {
        Map<Long, HashSet<CustomLoggerMatchRuleContext>> customLoggerMap = bTCustomLoggerMap.get();
        if (customLoggerMap != null && customLoggerMap.containsKey(btId)) {
            HashSet<CustomLoggerMatchRuleContext> customLoggerSet = customLoggerMap.get(btId);
            boolean definitionPresent = customLoggerSet.contains(ruleContext);
            return definitionPresent;
        }

        // Check if entity is part of any of the Application level Custom Loggers.
        return appCustomLoggerMap.get() != null && appCustomLoggerMap.get().contains(ruleContext);
    }

    public static void setAppRuleContext(HashSet<CustomLoggerMatchRuleContext> appRuleContextSet) {
        appCustomLoggerMap.set(appRuleContextSet);
    }

    /**
     * Replaces the whole map atomically, so readers see either the old or the new map, never a
     * partial one.
     */
    public static void setBTRuleContext(ConcurrentHashMap<Long, HashSet<CustomLoggerMatchRuleContext>> entityIdCustomLoggerMap) {
        bTCustomLoggerMap.set(entityIdCustomLoggerMap);
    }
}
