package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the backend of a message sent over a custom messaging system: the service the payload
 * names identifies it, and is also its display name. A message without a service name has no
 * backend.
 */
public class CustomBackendResolver implements IBackendResolver
{
    /**
     * This is the only identifying property, so all messages to one service resolve to the same
     * backend.
     */
    static final String SERVICE_PROPERTY = "SERVICE";

    private final String serviceName;

    public CustomBackendResolver(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    @Override
    public boolean isInitialized()
    {
        // A null or empty service name means no backend: identifyBackendHost then returns null.
        return serviceName != null && !serviceName.isEmpty();
    }

    @Override
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall)
    {
        if (!isInitialized())
        {
            return null;
        }
        // Without an exit call, or when the call has no type, the type is CUSTOM_ASYNC.
        TransactionExitPointType type = currentExitCall != null && currentExitCall.getExitType() != null
                ? currentExitCall.getExitType() : TransactionExitPointType.CUSTOM_ASYNC;
        String subtype = currentExitCall != null ? currentExitCall.getExitSubtype() : null;
        Map<String, String> identifying = new LinkedHashMap<String, String>();
        identifying.put(SERVICE_PROPERTY, serviceName);
        ExitCallInfo info = new ExitCallInfo(type, subtype, identifying, Collections.<String, String>emptyMap());
        info.setDisplayName(serviceName);
        // The service name becomes the exit point context only if none is set yet.
        if (currentExitCall != null && currentExitCall.getExitPointContext() == null)
        {
            currentExitCall.setExitPointContext(serviceName);
        }
        return new HostInfo(info);
    }

    @Override
    public String toString()
    {
        return "CustomBackendResolver[" + serviceName + "]";
    }
}
