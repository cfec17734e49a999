package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JRMP call in progress on a remote reference (sun.rmi.server.UnicastRef): the server's host
 * and port are read from the reference's text form, "...[endpoint:[host:port](remote),...", which
 * needs no access to the JDK's internal classes.
 */
public class JRMPExitCall extends CurrentExitCall {

    /**
     * For example, "...endpoint:[srv:1099](remote),..." gives group 1 "srv" and group 2 "1099".
     */
    private static final Pattern ENDPOINT = Pattern.compile("endpoint:\\[([^\\]]*?):(\\d+)");

    private final Object remoteRef;
    private String host;
    private String port;
    private boolean resolved;

    public JRMPExitCall(AFastTransactionExitPointInterceptor interceptor, Object remoteRef) {
        super(interceptor);
        this.remoteRef = remoteRef;
    }

    /**
     * The reference is parsed at most once per call. Synchronization makes concurrent getters see
     * one result.
     */
    private synchronized void resolve() {
        if (resolved) {
            return;
        }
        // This is set before parsing, so a reference with no endpoint is not parsed again on later
        // calls.
        resolved = true;
        if (remoteRef == null) {
            return;
        }
        // The reference's toString is the only source read.
        Matcher m = ENDPOINT.matcher(String.valueOf(remoteRef));
        if (m.find()) {
            // Host and port come from the same match, so either both are set or both stay null.
            host = m.group(1);
            port = m.group(2);
        }
    }

    public String getHost() {
        resolve();
        return host;
    }

    public String getPort() {
        resolve();
        return port;
    }

    /**
     * "rmi://host:port" of the server, or "rmi://unknown" when the reference does not tell.
     */
    public String getCachedServerUrl(IADLogger logger) {
        resolve();
        if (host == null) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("No JRMP endpoint found in " + remoteRef);
            }
            return "rmi://unknown";
        }
        return "rmi://" + host + ":" + port;
    }
}
