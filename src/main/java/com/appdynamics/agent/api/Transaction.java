package com.appdynamics.agent.api;

import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * A business transaction started, or continued, through the agent API.
 */
public interface Transaction
{
    /**
     * @return the identifier that names this transaction across threads
     */
    String getUniqueIdentifier();

    /**
     * @return true when the transaction may span more than one thread
     */
    boolean isAsyncTransaction();

    /**
     * Ends the whole transaction.
     */
    void end();

    /**
     * Ends the segment of the transaction on the current thread.
     */
    void endSegment();

    /**
     * Ends the segment when this is the still running originating segment of an async
     * transaction, the transaction otherwise.
     */
    void close();

    /**
     * Starts an exit call identified by one string. The map overload below identifies it by
     * several named properties instead.
     */
    ExitCall startExitCall(String uniquePropertiesIdentifier, String displayName, String exitType, boolean async);

    ExitCall startExitCall(Map<String, String> uniquePropertiesIdentifier, String displayName, String exitType, boolean async);

    /**
     * Starts an exit call to the given URL. The map holds the properties that identify the
     * backend.
     */
    ExitCall startHttpExitCall(Map<String, String> uniquePropertiesIdentifier, URL url, boolean async);

    /**
     * Marks the object that carries the work to another thread, where the transaction continues.
     */
    void markHandoff(Object commonObject);

    void markAsError(String errorMessage);

    /**
     * Affects only the segment on the current thread, as endSegment does.
     */
    void ignoreSegment();

    /**
     * The scopes decide where the value is reported; see DataScope.
     */
    void collectData(String dataKey, String dataValue, Set<DataScope> dataScopes);

    /**
     * @return the headers that link the browser page served by this transaction to it
     */
    Map<String, String> getEumMetadata();
}
