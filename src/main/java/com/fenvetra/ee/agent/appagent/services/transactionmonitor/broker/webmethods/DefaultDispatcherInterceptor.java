/*
 * Intercepts the dispatcher's send call so that each remote, unconditional dispatch is reported as
 * a broker exit call, while local publishes and publish-on-success sends are skipped both at begin
 * and at end. For a traced send, createCurrentExitCall builds a BrokerExitCall from the
 * destination id argument and from the broker host and name read reflectively from the
 * dispatcher's outbound producer. Backend resolution and transaction correlation both happen at
 * method begin, never at end. The correlation header is produced without backend resolution and
 * written through BrokerExitUtils into the _env node of the message argument, but only while
 * BrokerConfig has broker correlation enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point for messages sent by the webMethods Default dispatcher.
 *
 * <p>The correlation header is written into the {@code _env} node of the dispatched message, and the exit call is
 * reported against the broker host and name of the dispatcher's outbound producer.</p>
 */
@Singleton
public class DefaultDispatcherInterceptor extends AFastTransactionExitPointInterceptor {
    private static final String CLASS_SIMPLE_NAME = "DefaultDispatcherInterceptor";
    /**
     * The logger name is fixed under a shared prefix rather than derived from the class, so
     * renaming the class does not move its log category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods." + CLASS_SIMPLE_NAME);

    private static final String NAME = "com.fenvetra.DefaultDispatcherInterceptor";
    private static final String DESC = "exit.DefaultDispatcherInterceptor";
    /**
     * The interceptor id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id,
     * so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DefaultDispatcherInterceptor.ordinal();

    // The parameter in send where we'll find the message we're dispatching.
    private static final int MESSAGE_PARAM_LOCATION = 2;
    // The parameter where we'll find the Destination ID
    private static final int DEST_ID_PARAM_LOCATION = 3;
    // The parameter that indicates that we're doing a "local" ( in-JVM ) publish
    private static final int LOCAL_PUBLISH_PARAM_LOCATION = 4;
    // A param indicating if we should publish only on success
    private static final int PUBLISH_ON_SUCCESS_PARAM_LOCATION = 5;

    /**
     * Captured once at construction from the BrokerConfig singleton and read again on each
     * getHeaderCarrier call, so the enable flag is checked per send rather than fixed at startup.
     */
    private final BrokerConfig brokerConfig;
    /**
     * One correlator per interceptor; since the class is a singleton it is shared by every traced
     * send.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    private final BrokerExitUtils brokerExitUtils;


    @Inject
    public DefaultDispatcherInterceptor(AFTEPConstructorArgs constructorArgs, BrokerExitUtils brokerExitUtils) {
        super(constructorArgs);
        this.brokerConfig = BrokerConfig.getInstance();
        this.brokerExitUtils = brokerExitUtils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Local publishes and publish-on-success are not traced as exit calls.
        if ((Boolean)paramValues[LOCAL_PUBLISH_PARAM_LOCATION] || (Boolean)paramValues[PUBLISH_ON_SUCCESS_PARAM_LOCATION]) {
            // ignore local publish completely
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if ((Boolean)paramValues[LOCAL_PUBLISH_PARAM_LOCATION] || (Boolean)paramValues[PUBLISH_ON_SUCCESS_PARAM_LOCATION]) {
            // ignore local publish completely
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues,
                                                    int transformationId) {
        // The destination comes from argument 3 via getDestIdSafe; host and name are read from the
        // intercepted dispatcher itself, not from the message.
        return new BrokerExitCall(
                this,
                brokerExitUtils.getDestIdSafe(paramValues[DEST_ID_PARAM_LOCATION]),
                getBrokerHost(invokedObject),
                getBrokerName(invokedObject));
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
        return DESC;
    }

    /**
     * Returning true makes this exit point contribute metrics as well as snapshot data.
     */
    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return new BrokerBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // ignore correlation on method end in WM
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        if ( ! brokerConfig.isBrokerCorrelationEnabled()) {
            return null;
        }

        // The parameter at index 2 is the message we're sending; we'll decorate its _env node
        return arguments[MESSAGE_PARAM_LOCATION];
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext ctc) {
        boolean doNotResolveBackend = true;
        return txCorrelator.getCorrelationHeader(ctc, doNotResolveBackend);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        brokerExitUtils.addEnvProperty(logger, carrier, headerName, headerValue);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {

        // Only BrokerExitCall carries the broker detail string; any other exit call type leaves
        // the snapshot detail unset.
        if (currentExitCall instanceof BrokerExitCall) {
            exitCallDetail.setDetailString(((BrokerExitCall)currentExitCall).getWmBrokerSnapshotDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private String getBrokerName(Object dispatcher) {
        // Walks the getter chain _defaultOutboundProducer, then _brokerTransportFactory, then
        // brokerName; the result is cast to String, so a non-String value would throw
        // ClassCastException.
        return (String)ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(
                dispatcher, "_defaultOutboundProducer._brokerTransportFactory.brokerName");
    }

    private String getBrokerHost(Object dispatcher) {
        // Same chain as getBrokerName but ending at brokerHost; the host and name together
        // identify the broker backend in BrokerExitCall.
        return (String)ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(
                dispatcher, "_defaultOutboundProducer._brokerTransportFactory.brokerHost");
    }
}
