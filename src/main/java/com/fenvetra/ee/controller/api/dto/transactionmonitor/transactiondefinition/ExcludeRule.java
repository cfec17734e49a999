package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A rule whose matching calls start no business transaction.
 */
public class ExcludeRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 and stays there until setId is called.
     */
    private long id;

    private String name;

    /**
     * Kept as a plain string, so no value is checked when it is set.
     */
    private String entryPointTypeString;

    /**
     * May be null. toString then prints it as null.
     */
    private IMatchPointRule matchPointRule;

    public ExcludeRule() {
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
        return "ExcludeRule[" + "id=" + id + ", " + "name=" + name + ", " + "entryPointTypeString=" + entryPointTypeString + ", " + "matchPointRule=" + matchPointRule + "]";
    }
}
