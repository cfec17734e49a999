package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;

/**
 * Base of the in-process consumer interceptors: where a payload is taken up on another thread,
 * the continuation info tracked for it by the producer is looked up and a continuing transaction
 * is started (as a POJO entry point, through the custom activity acceptor) for the call.
 */
public abstract class AInProcessConsumerInterceptor extends ATransactionEntryPointInterceptor
{
    /**
     * Continuing transactions started by consumers are reported under the POJO entry point type.
     */
    public static final String ENTRY_POINT_TYPE = "POJO";

    private volatile ITransactionAcceptor acceptor;

    protected abstract Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId);

    protected abstract Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject,
                                                              Object payload, String className, String methodName,
                                                              Object[] paramValues, Throwable thrownException, Object returnValue);

    @Override
    public String getEntryPointType()
    {
        return ENTRY_POINT_TYPE;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId)
    {
        // The payload records only the invoked object, class, method and arguments; the BT context
        // and transformation id are not kept.
        BasicMatchPointPayload payload = new BasicMatchPointPayload();
        payload.init(invokedObject, className, methodName, paramValues);
        return payload;
    }

    /**
     * The custom activity acceptor, which continues the correlated transaction and names it from
     * the activity's naming rules.
     */
    @Override
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        // Creation is not locked. Concurrent first calls may each build an acceptor, and the
        // volatile field keeps whichever was written last.
        if (acceptor == null)
        {
            // The static accessor is used, so no service instance has to exist yet.
            acceptor = new CustomActivityTransactionAcceptor(TransactionMonitoringService.getTransactionMonitor());
        }
        return acceptor;
    }

    /**
     * Continuing transactions are started whenever correlation info is found, whatever the POJO
     * detection configuration says.
     */
    @Override
    protected boolean isTransactionDetectionEnabled()
    {
        return true;
    }

    /**
     * Class name plus hex identity hash. toString is not called, so no application code runs while
     * logging.
     */
    protected static String descriptionOf(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
