/*
 * Exit-point interceptor for the broker publish call, which the rule set binds to a method taking
 * a DispatcherMessage array. It takes the first message of that array both as the subject of the
 * BrokerExitCall and as the carrier for the correlation header. Correlation runs at method begin,
 * and the header is written into the message through DispatcherMessageUtils.addHeader. When
 * BrokerConfig has correlation disabled, no carrier is returned, so no header can be written.
 * Snapshots receive the detail string built by BrokerExitCall, and the exit is reported as a
 * CUSTOM type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class BrokerExit extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods.BrokerExit");
    private static final String NAME = "com.fenvetra.BrokerExit";
    private static final String DESC = "exit.BrokerExit";
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsBrokerExit.ordinal();
    /**
     * Each BrokerExit has its own correlator, and BrokerRuleApplier binds a single BrokerExit
     * instance.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    /**
     * The reference is taken once, but because it points to the shared singleton, runtime property
     * changes still show up in later calls.
     */
    private final BrokerConfig brokerConfig = BrokerConfig.getInstance();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId) {

        // The message may be null when the array is null or empty or its first element is null. A
        // BrokerExitCall is still created in that case.
        Object message = getMessageFromParamValues(paramValues);
        return new BrokerExitCall(this, message, invokedObject);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        // Unlike the Thrift interceptor's shared resolver, a new resolver is created for every
        // call.
        return new BrokerBackendResolver();
    }

    /**
     * Correlating at method begin means the header is produced before the body of the intercepted
     * publish runs.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // The config is checked on every call, so turning correlation off at runtime stops header
        // writes on later publishes.
        if(!brokerConfig.isBrokerCorrelationEnabled()) {
            return null;
        }
        // The carrier is the first message, or null when getMessageFromParamValues finds none.
        return getMessageFromParamValues(arguments);
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // true is passed as the do-not-resolve-backend flag when the correlation header is built.
        boolean doNotResolveBackend = true;
        return txCorrelator.getCorrelationHeader(context, doNotResolveBackend);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        DispatcherMessageUtils.addHeader(logger, carrier, headerName, headerValue);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // The instanceof check means any other exit-call type is skipped instead of causing a
        // ClassCastException.
        if(currentExitCall instanceof BrokerExitCall) {
            exitCallDetail.setDetailString(((BrokerExitCall)currentExitCall).getWmBrokerSnapshotDetailString());
        }
    }


    /**
     * Returns the first message from the array in argument 0, or null when the array is null,
     * empty, or starts with null. Only element 0 is examined: {m1, m2} gives m1, and {null, m2}
     * gives null. The cast to Object[] relies on the rule signature declaring a
     * DispatcherMessage[] parameter.
     */
    private Object getMessageFromParamValues(Object[] paramValues) {
        Object messageArray = paramValues[0];
        if(messageArray == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Message array is null");
            }
            return null;
        }

        Object[] messages = (Object[])messageArray;
        if(messages.length == 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("Message array is empty");
            }
            return null;
        }

        Object message = messages[0];
        if(message == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("0th message is null");
            }
            return null;
        }
        return message;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
}
