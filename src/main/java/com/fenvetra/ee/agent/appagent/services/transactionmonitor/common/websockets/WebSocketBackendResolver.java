package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names web socket backends after the session's endpoint.
 */
public final class WebSocketBackendResolver extends AFastBackendResolver
{
    /**
     * The only identifying property. It is also the only option name getRuntimeValue answers for.
     */
    public static final String ENDPOINT = "ENDPOINT";

    /**
     * The resolver has no fields, so one shared instance serves every call.
     */
    private static final WebSocketBackendResolver INSTANCE = new WebSocketBackendResolver();

    private WebSocketBackendResolver()
    {
    }

    public static WebSocketBackendResolver getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.WEBSOCKET;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall)
    {
        // Other exit call types, and sessions whose endpoint could not be read, give null
        // properties.
        String endpoint = exitCall instanceof WebSocketExitCall ? ((WebSocketExitCall) exitCall).getEndpoint() : null;
        if (endpoint == null)
        {
            return null;
        }
        // A linked map keeps the property order the same on every call.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(ENDPOINT, endpoint);
        return properties;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        // The endpoint alone is the cache key, so all sessions to one endpoint share a key. The
        // key is null when the endpoint is unknown.
        return exitCall instanceof WebSocketExitCall ? ((WebSocketExitCall) exitCall).getEndpoint() : null;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        // Any other option name, or an exit call that is not a web socket call, yields null.
        if (bio != null && ENDPOINT.equals(bio.getName()) && exitCall instanceof WebSocketExitCall)
        {
            return ((WebSocketExitCall) exitCall).getEndpoint();
        }
        return null;
    }
}
