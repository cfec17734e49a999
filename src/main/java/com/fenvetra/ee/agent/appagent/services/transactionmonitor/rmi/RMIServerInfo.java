package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * The server a remote call goes to: host, port and the remoting protocol (rmi, rmi-iiop, jnp,
 * jboss-remoting3, ...). DEFAULT stands for a server that could not be found.
 */
public class RMIServerInfo {

    public static final RMIServerInfo DEFAULT = new RMIServerInfo("unknown-host", "", "rmi");

    private final String host;
    private final String port;
    private final String protocol;

    public RMIServerInfo(String host, String port, String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * "protocol://host:port", or "protocol://host" without a port.
     */
    public String getURL() {
        return protocol + "://" + host + (port == null || port.isEmpty() ? "" : ":" + port);
    }

    @Override
    public String toString() {
        return getURL();
    }
}
