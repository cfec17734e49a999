package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cassandra exit calls of the 2.x/3.x driver: Session.execute(Statement) on com.datastax.driver.core sessions. The invoked object is the session, the
 * first argument the statement.
 */
@Singleton
public class DatastaxExitPointInterceptor extends ADatastaxExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.DatastaxExitPointInterceptor";
    private static final String DESCRIPTION = "exit.datastax.Exit";

    @Inject
    public DatastaxExitPointInterceptor()
    {
    }

    @Override
    protected DatastaxEndpoint resolveEndpoint(Object invokedObject, Object[] paramValues)
    {
        // 1.x-3.x path: the contact node comes from the cluster metadata's host set, the query
        // from getQueryString.
        return DatastaxEndpoint.fromLegacySession(invokedObject, firstParam(paramValues));
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
}
