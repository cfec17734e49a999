package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cassandra exit calls of the 4.x driver: CqlSession.execute(Statement) on com.datastax.oss.driver sessions. The invoked object is the session, the
 * first argument the statement.
 */
@Singleton
public class Datastax4ExitPointInterceptor extends ADatastaxExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.Datastax4ExitPointInterceptor";
    private static final String DESCRIPTION = "exit.datastax4.Exit";

    @Inject
    public Datastax4ExitPointInterceptor()
    {
    }

    @Override
    protected DatastaxEndpoint resolveEndpoint(Object invokedObject, Object[] paramValues)
    {
        // 4.x path: the contact node comes from the session's node map, not from a cluster's host
        // set as in the 1.x-3.x interceptor.
        return DatastaxEndpoint.fromSession4(invokedObject, firstParam(paramValues));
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
