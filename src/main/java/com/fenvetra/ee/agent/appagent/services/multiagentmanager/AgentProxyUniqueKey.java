package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Tells the nodes of one process apart: two start requests with equal keys mean the same node.
 */
public final class AgentProxyUniqueKey {

    private final String appName;
    private final String tierName;
    private final String nodeName;
    private final String controllerHost;
    private final int controllerPort;
    private final String accountName;
    private final String accountKey;

    public AgentProxyUniqueKey(String appName, String tierName, String nodeName, String controllerHost, int controllerPort,
                               String accountName, String accountKey) {
        this.appName = appName;
        this.tierName = tierName;
        this.nodeName = nodeName;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountName = accountName;
        this.accountKey = accountKey;
    }

    /**
     * Null-safe: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentProxyUniqueKey)) {
            return false;
        }
        AgentProxyUniqueKey k = (AgentProxyUniqueKey) o;
        // All seven fields count, the account key included, so the same names with a different key
        // make a different node.
        return controllerPort == k.controllerPort && eq(appName, k.appName) && eq(tierName, k.tierName) && eq(nodeName, k.nodeName)
                && eq(controllerHost, k.controllerHost) && eq(accountName, k.accountName) && eq(accountKey, k.accountKey);
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals so that equal keys hash alike. A null field adds 0,
        // and the port is mixed in last.
        int h = 17;
        for (Object o : new Object[]{appName, tierName, nodeName, controllerHost, accountName, accountKey}) {
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return 31 * h + controllerPort;
    }

    /**
     * Names the node without the account key.
     */
    @Override
    public String toString() {
        return "[" + appName + ", " + tierName + ", " + nodeName + " @ " + controllerHost + ":" + controllerPort + ", " + accountName + "]";
    }
}
