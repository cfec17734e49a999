package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports a BT found during a transient BT discovery session.
 */
public class TransientBTUtil
{
    private TransientBTUtil()
    {
    }

    /**
     * Reports the BT (name, entry point type, request URI when known) to the session; false when
     * no session runs or it took no more.
     */
    public static boolean reportTransientBT(String transientBTName, IADLogger logger, String entryPointType, boolean isOnRequest,
                                            ServletRequest servletRequest, TransactionMonitor transactionMonitor,
                                            AgentProperties agentProperties, ITransientBTDiscoveryOperationsHandler handler)
    {
        // Nothing is built or reported without a handler, a name and an active session. A null
        // entry point type is still put into the map.
        if (handler == null || transientBTName == null || !handler.isTransientOperationsSessionActive())
        {
            return false;
        }
        // Insertion order is kept, so the reported object and the debug line list name,
        // entryPointType and uri in that order.
        Map<String, String> bt = new LinkedHashMap<String, String>();
        bt.put("name", transientBTName);
        bt.put("entryPointType", entryPointType);
        // The uri key is left out entirely when the request or its URI is null.
        if (servletRequest != null && servletRequest.getUri() != null)
        {
            bt.put("uri", servletRequest.getUri());
        }
        boolean reported = handler.reportObject(bt, TransientBTUtil.class);
        // Only BTs the handler accepted are logged.
        if (reported && logger != null && logger.isDebugEnabled())
        {
            logger.debug("Reported transient BT " + bt);
        }
        return reported;
    }
}
