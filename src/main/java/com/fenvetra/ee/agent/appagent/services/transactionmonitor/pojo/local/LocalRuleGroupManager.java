package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the local rule groups by name. initRules builds them: each group covers the job method of
 * one scheduling framework, so scheduled work shows as POJO transactions.
 */
public class LocalRuleGroupManager {

    public static final String QUARTZ_GROUP = "quartz";
    public static final String TIMER_GROUP = "timer";

    private final Map<String, LocalRuleGroup> groups = new LinkedHashMap<String, LocalRuleGroup>();

    public synchronized void initRules() {
        groups.clear();
        addGroup(QUARTZ_GROUP, "Quartz Job", "org.quartz.Job", "execute");
        addGroup(TIMER_GROUP, "Timer Task", "java.util.TimerTask", "run");
    }

    private void addGroup(String groupName, String btName, String typeName, String methodName) {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setMatchClassType(typeName.startsWith("java.util.") ? POJOMatchType.EXTENDS_CLASS : POJOMatchType.IMPLEMENTS_INTERFACE);
        rule.setClassMatch(new StringMatch("EQUALS", typeName));
        rule.setMethodMatch(new StringMatch[]{new StringMatch("EQUALS", methodName)});
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition(btName, rule);
        definition.setName(btName);
        definition.setEntryPointTypeString("POJO");
        LocalRuleGroup group = new LocalRuleGroup(groupName);
        group.addRule(definition);
        groups.put(groupName, group);
    }

    public synchronized LocalRuleGroup getGroup(String name) {
        return name == null ? null : groups.get(name.trim().toLowerCase());
    }

    public synchronized Collection<LocalRuleGroup> getAllGroups() {
        return new ArrayList<LocalRuleGroup>(groups.values());
    }
}
