/*
 * Instruments a Tibco RV message send as a JMS-typed exit call. The flags returned here tell the
 * base exit-point class to report metrics, to resolve the backend at method begin through
 * TibcoBackendResolver, and to correlate. The message, taken as the first call parameter, is the
 * header carrier: produceCorrelationHeader builds the header value, and setHeaderOnCarrier adds it
 * to the message under the given name. Snapshots get the message's send subject as their detail
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.tibco;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

public class TibcoRVMessageSendInterceptor extends ATransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.TibcoRVMessageSendInterceptor");
    private static final String NAME = "TibcoRVMessageSendInterceptor";
    private static final String DESCRIPTION = "exit.tibco.RVMessageSend";


    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // With downstream detection disabled, the base exit-call handling is skipped and only a
        // propagation with a null context runs, for which produceCorrelationHeader yields the
        // disabling header.
        if (TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            propagateTransactionContext(env, null);
        } else {
            super.onMethodBeginTracked(env);
        }
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    /**
     * A new resolver is built from env for each call; the data store context is not used.
     */
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        return new TibcoBackendResolver(env);
    }

    protected boolean isTransactionCorrelator() {
        return true;
    }

    /**
     * Assumes the message is the first parameter; the same object is read again for the send
     * subject in snapshots.
     */
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        Object messageObj = env.getParamValues()[0];
        return messageObj;
    }

    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        final TransactionExitPointType exitType = getExitPointType();
        // A present context yields a header built from the exit type and its name, the current
        // exit call's component ID and exit component, and the context's correlated exit-call
        // counter. A null context yields the disabling header.
        final String transactionHeader = context != null ? TransactionCorrelator.getCorrelationHeader(context,
                exitType,
                EnumHelper.getName(exitType, exitType),
                context.getCurrentExitCall().getComponentID(),
                context.getCorrelatedExitCallCounter(),
                false,
                false,
                context.getCurrentExitCall().getExitComponent(),
                false, TransactionMonitoringService.getTransactionMonitor(),
                TransactionMonitoringService.getTransactionMonitor().getConfigChannel()) :
                TransactionCorrelator.getDisablingCorrelationHeader();
        return transactionHeader;
    }

    protected void setHeaderOnCarrier(Object carrier, String header, String transactionHeader) {
        try {
            logger.debugParams("Entering Tibco setHttpHeader");
            Object messageObj = carrier;
            // Calls the message's add method that takes a String and an Object, passing the header
            // name and the header value.
            ReflectionUtility.invokeMethod(messageObj, "add", Types.STRING_OBJECT_CLASS_ARRAY,
                    new Object[]{header, transactionHeader});
            logger.debugParams("Exiting TibcoSendInterceptor : propagateTransactionContext - setting transactionHeader [{}]",
                    transactionHeader);
        } catch (Exception e) {
            // Any failure is printed to the agent console and logged, and the method returns
            // without the header set.
            e.printStackTrace(Console.out());
            logger.warn("Error correlating transaction", e);
        }
    }

    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env,
                                                    SnapshotExitCall exitCallDetail) {
        try {
            // The message's send subject becomes the exit call's detail string; if the getter
            // fails, the detail is left unset and a warning is logged.
            String destinationName = (String) ReflectionUtility.invokeSimpleGetter(env.getParamValues()[0], "getSendSubject");
            exitCallDetail.setDetailString(destinationName);
        } catch (Exception e) {
            logger.warn("Error getting destination name", e);
        }
    }

    /**
     * RV sends are reported as JMS exits; this type also feeds produceCorrelationHeader.
     */
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    public String getName() {
        return TibcoRVMessageSendInterceptor.NAME;
    }

    public String getDescription() {
        return TibcoRVMessageSendInterceptor.DESCRIPTION;
    }


}
