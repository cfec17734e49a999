package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * A custom business transaction rule: the rule that matches calls and the name of the business transaction they belong to.
 */
public class CustomMatchPointDefinition implements SingularitySerializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private long id;

    private String name;

    private String businessTransactionName;

    private String entryPointTypeString;

    private AgentType agentType;

    private IMatchPointRule matchPointRule;

    /**
     * False unless one of the setters turns it on; no constructor sets it.
     */
    private boolean localToAgent;

    public CustomMatchPointDefinition() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public void setBusinessTransactionName(String businessTransactionName) {
        this.businessTransactionName = businessTransactionName;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    public boolean isLocalToAgent() {
        return localToAgent;
    }

    public void setLocalToAgent(boolean localToAgent) {
        this.localToAgent = localToAgent;
    }

    /**
     * The definition is named after its business transaction, so both fields start equal. They can
     * diverge later through setName or setBusinessTransactionName.
     */
    public CustomMatchPointDefinition(String businessTransactionName) {
        this.name = businessTransactionName;
        this.businessTransactionName = businessTransactionName;
    }

    /**
     * Delegates to the one-argument constructor first, so both names are set exactly as there
     * before the rule is attached.
     */
    public CustomMatchPointDefinition(String businessTransactionName, IMatchPointRule matchPointRule) {
        this(businessTransactionName);
        this.matchPointRule = matchPointRule;
    }

    /** Marks the definition as made by the agent itself rather than received from the controller. */
    public void setLocalToAgent() {
        this.localToAgent = true;
    }

    /** Rule id of the match rule, or null. */
    public String getRuleId() {
        // Callers get null when no rule is attached and need not check matchPointRule themselves.
        return matchPointRule == null ? null : matchPointRule.getRuleId();
    }

    @Override
    public String toString() {
        return "CustomMatchPointDefinition[" + "id=" + id + ", " + "name=" + name + ", " + "businessTransactionName=" + businessTransactionName + ", " + "entryPointTypeString=" + entryPointTypeString + ", " + "agentType=" + agentType + ", " + "matchPointRule=" + matchPointRule + ", " + "localToAgent=" + localToAgent + "]";
    }
}
