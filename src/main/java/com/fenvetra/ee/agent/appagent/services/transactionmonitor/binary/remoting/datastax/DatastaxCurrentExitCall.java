package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * A call to Cassandra: the backend is the contact node's host and port; the statement's CQL
 * text is the call's detail.
 */
public class DatastaxCurrentExitCall extends AGenericTypeCurrentExitCall
{
    private final String query;

    public DatastaxCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, DatastaxEndpoint endpoint)
    {
        super(interceptor);
        // The endpoint must not be null. Endpoints from fromLegacySession or fromSession4 never
        // have a null host ("unknown" when unresolved), but their port is null whenever no address
        // could be read.
        setHostAndPort(endpoint.getHost(), endpoint.getPort());
        this.query = endpoint.getQuery();
        // Both driver generations share one subtype, so calls of either driver are reported alike.
        setExitSubtype(ADatastaxExitPointInterceptor.EXIT_NAME);
    }

    /**
     * For an asynchronous call: timed from its start on the submitting thread.
     */
    public DatastaxCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, DatastaxEndpoint endpoint, long startTimeInMS,
                                   long startTimeInNS)
    {
        // The start times come from the submitting thread, so the duration runs from submission to
        // completion rather than from when the completing thread takes the call up.
        super(interceptor, startTimeInMS, startTimeInNS);
        setHostAndPort(endpoint.getHost(), endpoint.getPort());
        this.query = endpoint.getQuery();
        setExitSubtype(ADatastaxExitPointInterceptor.EXIT_NAME);
    }

    public String getQuery()
    {
        return query;
    }
}
