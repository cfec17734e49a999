package com.fenvetra.ee.agent.resolver;

/**
 * The account name and access key the agent authenticates with.
 */
public class AgentAccountInfo {

    private String accountName;
    private String accountAccessKey;

    public AgentAccountInfo(String accountName, String accountAccessKey) {
        this.accountName = accountName;
        this.accountAccessKey = accountAccessKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountAccessKey() {
        return accountAccessKey;
    }

    /**
     * Fills what this one lacks from the other; values already set are kept.
     */
    public void merge(AgentAccountInfo other) {
        // A null other leaves this object unchanged.
        if (other == null) {
            return;
        }
        // A whitespace-only value counts as missing. The other's value is taken even when it is
        // itself null or blank.
        if (accountName == null || accountName.trim().length() == 0) {
            accountName = other.accountName;
        }
        if (accountAccessKey == null || accountAccessKey.trim().length() == 0) {
            accountAccessKey = other.accountAccessKey;
        }
    }
}
