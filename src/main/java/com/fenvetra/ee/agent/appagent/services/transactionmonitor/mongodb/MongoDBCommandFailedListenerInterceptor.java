/*
 * Handles the driver's failed-command callback. At method end it reads the throwable from the
 * failed event and reports it both as an error and as a span error on the current transaction. It
 * then lets the base interceptor finish the exit call. The exit call is not built afresh but taken
 * out of the current transaction's request data store under the MONGODBEXIT key, so each stored
 * call is consumed once. Snapshots get the call's document text after generalization through
 * CommandEventUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for failed MongoDB commands. Reports the throwable carried by the failed event
 * as an error and finishes the pending MongoDB exit call.
 */
@Singleton
public class MongoDBCommandFailedListenerInterceptor extends AMongoDBCommandListenerInterceptor
{
    /**
     * The logger name, NAME and DESCRIPTION all build on this one string; ID is this interceptor's
     * ordinal in the fast interceptor registry.
     */
    private static final String INTERCEPTOR = "MongoDBCommandFailedListenerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBCommandFailedListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.mongo." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;
    private final ErrorMonitor errorMonitor;
    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBCommandFailedListenerInterceptor(ErrorMonitor errorMonitor,
			CommandEventUtil commandEventUtil) {
        this.errorMonitor = errorMonitor;
		this.commandEventUtil = commandEventUtil;
    }

    // reports the throwable of the failed event before the exit call is ended
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {
        // Error reporting happens first and only when the failed event carries a throwable; the
        // base end handling runs either way.
        Throwable throwable = extractThrowable(paramValues);

        if(throwable != null)
        {
            errorMonitor.reportError(ErrorObjectFactory.getErrorObject(throwable, null, Long.valueOf(-1L)));
            // The span error is tied to whatever transaction txMonitor reports as current at this
            // point.
            errorMonitor.reportSpanError(throwable, txMonitor.getCurrentTransaction());
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);
    }

    /**
     * CommandEventUtil accepts one or more arguments, but this method requires exactly one. An
     * array of any other length, a null event, a reflection failure or a null field all give null.
     * Reflection failures are logged only when isCached() is false.
     */
    Throwable extractThrowable(Object[] paramValues)
    {
        if(paramValues == null){
            logger.debug("paramValues is null!");
            return null;
        }

        if(paramValues.length != 1) {
            logger.debugParams("Unexpected number of parameters - {}", paramValues.length);
            return null;
        }

        Object failedEvent = paramValues[0];
        if(failedEvent==null)
        {
            logger.debug("failedEvent is null!");
            return null;
        }

        Throwable throwable = null;
        try
        {
            throwable = (Throwable) ReflectionUtility.getField(failedEvent, "throwable");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached()) {
                logger.error("Failed to extract throwable reference from failed event", e);
            }
        }

        if(throwable == null){
            logger.debug("throwable field ref is null!");
            return null;
        }

        return throwable;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor
            interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int
            transformationId)
    {
            // Without a current transaction there is no data store to take the pending call from,
            // so null is returned.
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            if (ctc == null) {
                logger.debug("CTC is null!");
                return null;
            }

            IRequestDataStore requestDataStore = ctc.getRequestDataStore();
            // Removing rather than reading the key hands the stored call over once, so a later
            // callback for the same transaction finds no entry and gets null. The cast requires
            // the value under this key to be a MongoDBExitCall.
            MongoDBExitCall currentExitCall = (MongoDBExitCall) requestDataStore.removeRequestDataStoreMetadataKey
                    (RequestDataStoreMetadataType.MONGODBEXIT);
            return currentExitCall;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        // Both flags return true: metrics are reported for this exit, and the host is resolved at
        // method begin.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // Calls of any other type leave the snapshot detail unset.
        if(!(currentExitCall instanceof MongoDBExitCall)){
            logger.debug("CEC is not a MongoDBExitCall");
            return;
        }

        String query = ((MongoDBExitCall) currentExitCall).getBson();
        // The stored document text goes through generalizeQueryText, so literals are masked unless
        // bind variables are captured.
        exitCallDetail.setDetailString(commandEventUtil.generalizeQueryText(query));
    }
}
