/*
 * Shared base for the MongoDB command-listener interceptors. It fixes the exit point as a custom
 * type named "Mongo DB" and turns off transaction correlation on both method begin and end. It
 * supplies no header carrier. Every backend is resolved with one resolver taken from the generic
 * exit-point delegate registered under that same name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AMongoDBCommandListenerInterceptor extends AFastTransactionExitPointInterceptor implements MongoDBConstants
{
    /**
     * Fetched once in the constructor and returned on every call, whatever the intercepted object
     * or arguments are.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    protected AMongoDBCommandListenerInterceptor()
    {
        // Requires a delegate registered under "Mongo DB" that is an AGenericExitPointDelegate
        // when a subclass is built; the key is the same string getExitPointName returns.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService.getGenericExitPointDelegates().get("Mongo DB");
        backendResolver = ((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Correlation is off at both begin and end, which fits the null header carrier returned
        // below.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue)
    {
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return "Mongo DB";
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        return backendResolver;
    }

}
