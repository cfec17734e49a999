package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.GenericExitPointTypes;

/**
 * The generic "Cassandra CQL" exit type (named in GenericExitPointTypes): Cassandra driver calls
 * are DatastaxCurrentExitCalls, named by the delegate's resolver from the contact node's host and
 * port, or by the backend discovery rules configured for the type.
 */
public class CQLExitPointDelegate extends AGenericExitPointDelegate
{
    @Override
    public String getGenericExitPointType()
    {
        // The interceptors look up their delegate under "Cassandra CQL". This type must carry that
        // name for its resolver to be used.
        return GenericExitPointTypes.CASSANDRA;
    }

    @Override
    public Class getGenericExitCall()
    {
        // Calls of this type are DatastaxCurrentExitCalls.
        return DatastaxCurrentExitCall.class;
    }

    @Override
    protected String getName()
    {
        return "CQLExitPointDelegate";
    }
}
