package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * What a business transaction matches: its match rule and the naming of discovered transactions.
 */
public class MatchCriteria implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either part may be null. Nothing here requires a rule and a naming config to be set
     * together.
     */
    private CustomMatchPointDefinition matchRule;

    private DiscoveryNamingConfig namingConfig;

    public MatchCriteria() {
    }

    public CustomMatchPointDefinition getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(CustomMatchPointDefinition matchRule) {
        this.matchRule = matchRule;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so the output contains the whole rule
        // and naming config.
        return "MatchCriteria[" + "matchRule=" + matchRule + ", " + "namingConfig=" + namingConfig + "]";
    }
}
