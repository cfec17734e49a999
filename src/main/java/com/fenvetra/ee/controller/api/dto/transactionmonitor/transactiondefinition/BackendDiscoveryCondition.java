package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A condition under which a backend discovery rule applies.
 */
public class BackendDiscoveryCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String identityName;

    private StringMatch match;

    /**
     * Both fields start null, and toString prints them as "null".
     */
    public BackendDiscoveryCondition() {
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    @Override
    public String toString() {
        return "BackendDiscoveryCondition[" + "identityName=" + identityName + ", " + "match=" + match + "]";
    }
}
