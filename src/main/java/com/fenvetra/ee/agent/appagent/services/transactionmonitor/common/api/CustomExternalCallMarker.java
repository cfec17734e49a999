package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An exit call started through the agent API: the backend it goes to (identifying properties,
 * display name, exit type), whether it is synchronous, the state the exit interceptor returned at
 * its start and the correlation header produced for it (to be sent by the application).
 */
public class CustomExternalCallMarker
{
    private final Map<String, String> identifyingProperties;
    private final String invokedServiceDisplayName;
    private final TransactionExitPointType exitPointType;
    private final boolean synchronous;
    /**
     * Volatile because the starting thread writes it and the thread that ends the call may be a
     * different one.
     */
    private volatile Object transactionState;
    /**
     * Null until something sets it. ApiExitCall hands out an empty string in that case.
     */
    private volatile String transactionHeader;

    public CustomExternalCallMarker(Map<String, String> identifyingProperties, String invokedServiceDisplayName,
                                    TransactionExitPointType exitPointType, boolean synchronous)
    {
        // The caller's map is copied, so later changes to it do not affect the marker.
        // LinkedHashMap keeps the caller's iteration order, and null becomes an empty map.
        this.identifyingProperties = identifyingProperties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(identifyingProperties));
        this.invokedServiceDisplayName = invokedServiceDisplayName;
        // A null exit type falls back to CUSTOM, the same default as
        // ApiTransactionDelegate.exitPointType.
        this.exitPointType = exitPointType == null ? TransactionExitPointType.CUSTOM : exitPointType;
        this.synchronous = synchronous;
    }

    public Map<String, String> getIdentifyingProperties()
    {
        return identifyingProperties;
    }

    public String getInvokedServiceDisplayName()
    {
        return invokedServiceDisplayName;
    }

    public TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    public boolean isSynchronous()
    {
        return synchronous;
    }

    public Object getTransactionState()
    {
        return transactionState;
    }

    public void setTransactionState(Object transactionState)
    {
        this.transactionState = transactionState;
    }

    public String getTransactionHeader()
    {
        return transactionHeader;
    }

    public void setTransactionHeader(String transactionHeader)
    {
        this.transactionHeader = transactionHeader;
    }

    @Override
    public String toString()
    {
        return "CustomExternalCallMarker{" + exitPointType + ", " + invokedServiceDisplayName + ", " + identifyingProperties + "}";
    }
}
