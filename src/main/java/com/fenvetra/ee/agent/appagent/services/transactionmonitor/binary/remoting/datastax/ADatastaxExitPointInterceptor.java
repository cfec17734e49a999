package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;


/**
 * Base of the Cassandra (Datastax driver) exit interceptors: a statement executed on a session is
 * an exit call of the generic "Cassandra CQL" exit type, named by the contact node's host and
 * port, with the CQL text as detail. Cassandra calls carry no correlation. The backend is named
 * by the "Cassandra CQL" exit delegate's resolver (so its discovery rules apply), or by host and
 * port when no such delegate is registered.
 */
public abstract class ADatastaxExitPointInterceptor extends AFastTransactionExitPointInterceptor
{
    public static final String EXIT_NAME = "Cassandra CQL";

    /**
     * This is the fallback resolver, used while no "Cassandra CQL" delegate is registered.
     */
    private static final AGenericExitTypeBackendResolver HOST_PORT_RESOLVER = new AGenericExitTypeBackendResolver(null)
    {
    };

    /**
     * This is a cache that is set once a delegate resolver is found and is never cleared
     * afterwards.
     */
    private static volatile IFastBackendResolver delegateResolver;

    /**
     * Where the statement goes and its text, read from the invocation.
     */
    protected abstract DatastaxEndpoint resolveEndpoint(Object invokedObject, Object[] paramValues);

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId)
    {
        return new DatastaxCurrentExitCall(interceptor, resolveEndpoint(invokedObject, paramValues));
    }

    protected static Object firstParam(Object[] paramValues)
    {
        // Returns null for a null or empty argument array.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                                                      CurrentExitCall currentExitCall)
    {
        return cassandraBackendResolver();
    }

    /**
     * The resolver of the "Cassandra CQL" exit delegate once it is registered, the host and port
     * resolver until then.
     */
    static IFastBackendResolver cassandraBackendResolver()
    {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        IFastBackendResolver resolver = delegateResolver;
        if (resolver == null)
        {
            resolver = lookupDelegateResolver();
            // A miss is not cached, so a delegate registered later is found on a later call.
            if (resolver == null)
            {
                return HOST_PORT_RESOLVER;
            }
            delegateResolver = resolver;
        }
        return resolver;
    }

    private static IFastBackendResolver lookupDelegateResolver()
    {
        ADConcurrentHashMap<String, IExitPointDelegate> delegates = TransactionMonitoringService.getGenericExitPointDelegates();
        // A null delegate map is tolerated. Both instanceof checks below also reject null.
        Object delegate = delegates == null ? null : delegates.get(EXIT_NAME);
        if (delegate instanceof AGenericExitPointDelegate)
        {
            Object resolver = ((AGenericExitPointDelegate) delegate).getBackendResolver();
            if (resolver instanceof IFastBackendResolver)
            {
                return (IFastBackendResolver) resolver;
            }
        }
        return null;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    /**
     * Cassandra calls carry no correlation, neither at begin nor at end.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    /**
     * There is no header carrier, because nothing is written into a Cassandra request.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall snapshotExitCall)
    {
        String query = exitCall instanceof DatastaxCurrentExitCall ? ((DatastaxCurrentExitCall) exitCall).getQuery() : null;
        // Without query text, the detail is the exit name plus the method. For example, it becomes
        // "Cassandra CQL execute".
        snapshotExitCall.setDetailString(query != null ? query : EXIT_NAME + " " + methodName);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return EXIT_NAME;
    }

    /**
     * These interceptors have no entry in the fast interceptor id table; they are bound by class.
     */
    @Override
    public int getInterceptorId()
    {
        return -1;
    }
}
