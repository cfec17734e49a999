package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an asynchronous Cassandra call of the 4.x driver: applied where the future returned by
 * executeAsync is completed (the future is the invoked object; an exceptional completion passes
 * the failure as first argument). The exit call is timed from the start recorded by
 * {@link Datastax4AsyncExitStartInterceptor} and named by the contact node recorded then.
 */
@Singleton
public class Datastax4AsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor
{
    private static final String NAME = "com.fenvetra.Datastax4AsyncExitEndInterceptor";
    private static final String DESCRIPTION = "exit.datastax4.AsyncEnd";

    /**
     * One shared registration is returned for every transformation id.
     */
    static final ADDRegistrationInfo ASYNC_CQL_ADD = new ADDRegistrationInfo("Cassandra CQL Async", "Cassandra CQL Async",
            "Asynchronous Cassandra CQL calls", Collections.<String, String>emptyMap());

    @Inject
    public Datastax4AsyncExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                            SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId)
    {
        return ASYNC_CQL_ADD;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId)
    {
        // The future itself is the payload, and the start-side correlation info is looked up by
        // this object. The lookup finds the recorded start only when it was stored under the same
        // future.
        return invokedObject;
    }

    @Override
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues)
    {
        Object first = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        // Only a Throwable first argument counts as a failure. A normal completion passes its
        // result, which gives null here.
        return first instanceof Throwable ? (Throwable) first : null;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId)
    {
        // There is no return value at this point, so null is passed for it.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        AsyncExitCorrelationInfo info = payload == null ? null : txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // With no recorded start, or a context that is not a DatastaxEndpoint, no exit call is
        // made.
        if (info == null || !(info.getContext() instanceof DatastaxEndpoint))
        {
            return null;
        }
        // Timing uses the times recorded at start, so the duration runs from the asynchronous call
        // to its completion.
        return new DatastaxCurrentExitCall(this, (DatastaxEndpoint) info.getContext(), info.getStartTimeInMS(), info.getStartTimeInNS());
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall)
    {
        String query = currentExitCall instanceof DatastaxCurrentExitCall ? ((DatastaxCurrentExitCall) currentExitCall).getQuery() : null;
        // Without query text, the detail is just the exit name, "Cassandra CQL".
        return query != null ? query : ADatastaxExitPointInterceptor.EXIT_NAME;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall)
    {
        // This is the same resolver the synchronous interceptors use, so asynchronous calls are
        // named by the same rules.
        return ADatastaxExitPointInterceptor.cassandraBackendResolver();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return ADatastaxExitPointInterceptor.EXIT_NAME;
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
