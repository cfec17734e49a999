/*
 * Base for Cassandra CQL exit interceptors. It fixes the exit point as a CUSTOM type named
 * "Cassandra CQL" and resolves backends through the generic delegate registered under that name.
 * The resolver is taken once in the constructor and returned unchanged for every call. Transaction
 * correlation is off at both method begin and end, host resolution is not done at begin, and
 * getHeaderCarrier returns null unless a subclass overrides it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ACQLExitPointInterceptor extends AFastTransactionExitPointInterceptor
{
    private final AGenericExitTypeBackendResolver backendResolver;

    public ACQLExitPointInterceptor()
    {
        // Calling getExitPointName here works before any subclass fields are set because it is
        // final and returns a constant; a missing or differently typed delegate makes construction
        // throw.
        IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName());
        this.backendResolver = (AGenericExitTypeBackendResolver)((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        // Returning false keeps backend host resolution out of method begin.
        return false;
    }

    @Override
    protected final IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
        CurrentExitCall exitCall)
    {
        return backendResolver;
    }

    @Override
    protected final boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Final, so no CQL subclass can turn correlation on at begin or at end.
        return false;
    }

    @Override
    protected final boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue)
    {
        return null;
    }

    @Override
    protected final TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName()
    {
        return "Cassandra CQL";
    }
}
