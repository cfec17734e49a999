package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

/**
 * A call to an AWS service through an SDK client in progress. The backend is the client's
 * endpoint: its host and port are read from the client's "endpoint" (a URI) when it is set.
 */
public class AWSCurrentExitCall extends AGenericTypeCurrentExitCall {

    private Object client;

    public AWSCurrentExitCall(AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public Object getClient() {
        return client;
    }

    public void setClient(Object client) {
        this.client = client;
        // When no endpoint is found, host and port from an earlier setting are left as they were.
        URI endpoint = endpointOf(client);
        if (endpoint != null) {
            // URI.getPort gives -1 when the URI has no port; that becomes null rather than "-1".
            setHostAndPort(endpoint.getHost(), endpoint.getPort() < 0 ? null : String.valueOf(endpoint.getPort()));
        }
    }

    /**
     * The client's endpoint URI, or null.
     */
    static URI endpointOf(Object client) {
        if (client == null) {
            return null;
        }
        try {
            Object endpoint = ReflectionUtility.getField(client, "endpoint", true);
            if (endpoint instanceof URI) {
                return (URI) endpoint;
            }
            // Non-URI values are parsed from their text. Malformed text makes URI.create throw,
            // which the catch turns into null.
            return endpoint == null ? null : URI.create(endpoint.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
