package com.fenvetra.ee.agent;

/**
 * The account name and access key this process authenticates to the controller with.
 */
public final class AgentAccountInfoStore {

    private static final AgentAccountInfoStore INSTANCE = new AgentAccountInfoStore();

    /**
     * Volatile, so readers see the latest values without locking.
     */
    private volatile String accountName;
    private volatile String accountAccessKey;

    private AgentAccountInfoStore() {
    }

    public static AgentAccountInfoStore getInstance() {
        return INSTANCE;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountAccessKey() {
        return accountAccessKey;
    }

    /**
     * Synchronized, so concurrent calls write their pairs one at a time.
     */
    public synchronized void setAccountInfo(String accountName, String accountAccessKey) {
        this.accountName = accountName;
        this.accountAccessKey = accountAccessKey;
    }
}
