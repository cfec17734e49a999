package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cassandra exit calls of the 1.x driver: Session.execute(Query) on com.datastax.driver.core sessions. The invoked object is the session, the
 * first argument the statement.
 */
@Singleton
public class Datastax1ExitPointInterceptor extends ADatastaxExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.Datastax1ExitPointInterceptor";
    private static final String DESCRIPTION = "exit.datastax1.Exit";

    @Inject
    public Datastax1ExitPointInterceptor()
    {
    }

    @Override
    protected DatastaxEndpoint resolveEndpoint(Object invokedObject, Object[] paramValues)
    {
        // The session is the invoked object and the statement is the first argument, which is null
        // when no arguments are passed.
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
