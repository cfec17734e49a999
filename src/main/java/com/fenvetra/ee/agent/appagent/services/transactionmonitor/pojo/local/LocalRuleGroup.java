package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A named group of POJO match rules that the agent carries for a framework, merged into the
 * controller's configuration when the framework is enabled.
 */
public class LocalRuleGroup {

    private final String name;
    private final List<CustomMatchPointDefinition> rules = new ArrayList<CustomMatchPointDefinition>();

    public LocalRuleGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRule(CustomMatchPointDefinition definition) {
        // Marks each added definition as local to the agent. This changes the caller's object
        // itself.
        definition.setLocalToAgent();
        rules.add(definition);
    }

    public Collection<CustomMatchPointDefinition> getRules() {
        // A read-only view: it reflects later addRule calls but cannot be used to change the list.
        return Collections.unmodifiableList(rules);
    }

    @Override
    public String toString() {
        return "LocalRuleGroup[" + name + ", " + rules.size() + " rules]";
    }
}
