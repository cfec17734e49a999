/*
 * Instruments Amazon SQS send calls as exit points and puts a correlation header on the outgoing
 * request. Each call gets an SQSCurrentExitCall built from its arguments, and the
 * SQSBackendResolver singleton resolves the backend. Correlation runs only at method begin. The
 * carrier is the request that the subclass picks from the arguments, the header value comes from a
 * correlator kept for the life of the interceptor, and the subclass writes it into the payload.
 * Snapshot details copy the exit call's detail string, and calls are reported as a custom exit
 * point named "Amazon SQS".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ASQSSendMessageExitInterceptor extends AFastTransactionExitPointInterceptor {
    /**
     * Created once in the constructor and used only by produceCorrelationHeader.
     */
    private final TransactionCorrelatorInstance txCorrelator;

    public ASQSSendMessageExitInterceptor() {
        this.txCorrelator = new TransactionCorrelatorInstance();
    }

    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The exit call depends only on the arguments and this interceptor; the context, invoked
        // object and method names are ignored.
        return new SQSCurrentExitCall(paramValues, this);
    }

    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return SQSBackendResolver.getInstance();
    }

    /**
     * Correlation happens while the send request can still be changed, before the call runs.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    /**
     * No correlation work is done when the send returns.
     */
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // With null or empty arguments there is no carrier, so no header is written; this is
        // logged at debug level.
        if (paramValues == null) {
            getLogger().debug("paramValues is null");
            return null;
        } else if (paramValues.length == 0) {
            getLogger().debug("paramValues.length is zero");
            return null;
        } else {
            // The subclass decides which argument is the request that carries the header.
            Object sendMessageRequest = getObjectToDecorate(paramValues);
            return sendMessageRequest;
        }
    }

    protected abstract Object getObjectToDecorate(Object[] paramValues);

    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        String transactionHeader = this.txCorrelator.getCorrelationHeader(context, true);
        getLogger().debugParams("transactionHeader=[{}]", new Object[]{transactionHeader});
        return transactionHeader;
    }

    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Every Throwable from the subclass is caught and logged at error level, so a failed
        // injection never reaches the instrumented send call.
        try {
            decoratePayload(carrier, headerName, headerValue);
        } catch (Throwable e) {
            getLogger().error("Error injecting " + headerName + " header", e);
        }
    }

    protected abstract void decoratePayload(Object allPaylaods, String headerName, String headerValue) throws ClassNotFoundException, ReflectionException;

    protected boolean canWriteExtraHeaders() {
        return true;
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Here the host is resolved at begin whenever metrics are reported, which is always unless
        // a subclass overrides isMetricsReporter.
        return isMetricsReporter();
    }

    protected abstract IADLogger getLogger();

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // Only SQS exit calls copy their detail string; any other exit call leaves exitCallDetail
        // unchanged.
        if (currentExitCall instanceof SQSCurrentExitCall) {
            exitCallDetail.setDetailString(currentExitCall.getDetailString());
        }
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    protected String getExitPointName() {
        return "Amazon SQS";
    }
}
