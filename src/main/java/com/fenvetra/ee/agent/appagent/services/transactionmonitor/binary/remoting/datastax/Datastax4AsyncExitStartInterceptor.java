package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an asynchronous Cassandra call of the 4.x driver (CqlSession.executeAsync): the call
 * is recorded under the future the driver returns, with the contact node and the CQL text, so
 * that {@link Datastax4AsyncExitEndInterceptor} reports it when that future completes.
 */
@Singleton
public class Datastax4AsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor
{
    /**
     * Names the interceptor; keep it stable, since it identifies this interceptor wherever it is
     * registered or logged.
     */
    private static final String NAME = "com.fenvetra.Datastax4AsyncExitStartInterceptor";
    private static final String DESCRIPTION = "exit.datastax4.AsyncStart";

    @Inject
    public Datastax4AsyncExitStartInterceptor(ATEPConstructorArgs args)
    {
        super(args);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * The future the call returned.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues)
    {
        // The returned future is the key the call is stored under, and the end interceptor finds
        // the call again by that same future, so this must stay the object the driver returned.
        return returnValue;
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        // The session gives the contact node and the first argument gives the statement; a call
        // without arguments still gets an endpoint, with a null query.
        return DatastaxEndpoint.fromSession4(invokedObject, paramValues == null || paramValues.length == 0 ? null : paramValues[0]);
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Needed because getContext reads the statement from the first argument.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        // Needed because the payload is the return value; without it getPayload would have no
        // future to key the call by.
        return true;
    }

    /**
     * No entry in the fast interceptor id table; bound by class.
     */
    @Override
    public int getInterceptorId()
    {
        return -1;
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
