package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * A custom service endpoint: its name, entry point type and the rule that matches its calls.
 */
public class ServiceEndpointDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called. The no-argument constructor sets no field.
     */
    private long id;

    private String name;

    private String definitionName;

    /**
     * Kept as plain text; nothing here checks it against BusinessTransactionType or any other list
     * of entry point types.
     */
    private String entryPointTypeString;

    /**
     * May stay null, because no constructor or setter requires a rule. toString then prints "null"
     * in its place.
     */
    private IMatchPointRule matchPointRule;

    public ServiceEndpointDefinition() {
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

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    @Override
    public String toString() {
        return "ServiceEndpointDefinition[" + "id=" + id + ", " + "name=" + name + ", " + "definitionName=" + definitionName + ", " + "entryPointTypeString=" + entryPointTypeString + ", " + "matchPointRule=" + matchPointRule + "]";
    }
}
