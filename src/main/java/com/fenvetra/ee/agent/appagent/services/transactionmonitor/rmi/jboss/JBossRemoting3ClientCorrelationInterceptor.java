/*
 * Adds a correlation header to outgoing JBoss Remoting 3 calls while reporting no metrics and
 * resolving no backend for them. It plugs into ATransactionExitPointInterceptor as a correlator.
 * The header carrier is the intercepted method's second argument, and the header text comes from
 * TransactionCorrelator. The header is written into the map returned by the carrier's
 * getContextData. When downstream transaction detection is disabled, the begin hook only
 * propagates context with a null context, and produceCorrelationHeader turns a null context into
 * the disabling header. Backend resolution and snapshot details are unsupported and throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class JBossRemoting3ClientCorrelationInterceptor extends ATransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ClientCorrelationInterceptor");

    private static final String NAME = "com.fenvetra.JBossRemoting3ClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.jboss.remoting3.client.correlation";
    private static final String GET_CONTEXT_DATA = "getContextData";
    private static final String PUT_METHOD = "put";
    /**
     * This is the parameter signature used to find Map.put(Object, Object) reflectively on the
     * context data map.
     */
    private static final Class<?>[] PUT_PARAM_TYPE_ARRAY = {Object.class, Object.class};

    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // The check is made on every call, so a change to the monitor's setting takes effect on
        // the next intercepted call.
        if (TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            // just propagate the context and do not process anything else
            propagateTransactionContext(env, null);
        } else {
            // else delegate the processing further
            super.onMethodBeginTracked(env);
        }

    }

    @Override
    protected boolean isMetricsReporter() {
        // Not a metrics reporter, so this interceptor contributes correlation only.
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return false;
    }

    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        // Throws UnsupportedOperationException on every call, so no backend can be resolved
        // through this interceptor.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // The payload holder is the second argument (index 1), so the intercepted method must have
        // at least two arguments.
        Object payloadHolder = env.getParamValues()[1];
        return payloadHolder;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // A null context yields the disabling header. Otherwise the header is built for the
        // context's current exit call.
        return (context != null) ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall())
                : TransactionCorrelator.getDisablingCorrelationHeader();
    }

    @Override
    protected void setHeaderOnCarrier(Object payloadHolder, String headerName, String headerValue) {
        // The class is captured before the try block so that the catch blocks can name it in their
        // messages.
        Class<? extends Object> payloadHolderClass = payloadHolder.getClass();

       // get the context data map and put the header into it
        try {

            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(payloadHolder, GET_CONTEXT_DATA);
            // put is invoked reflectively with the (Object, Object) signature instead of being
            // called through the cast Map reference.
            ReflectionUtility.invokeMethod(payload, PUT_METHOD, PUT_PARAM_TYPE_ARRAY, new Object[]{headerName, headerValue});

            logger.debugParams("Added JBoss remoting3 RMI Corelation header [{}]", headerValue);

        } catch (ReflectionException re) {
            // A reflective failure is logged at info level, without a stack trace, unless it is
            // cached. The full trace is added only at debug level.
            if (!re.isCached()) {
                logger.info(
                        "Error in accessing 'put' method on " + payloadHolderClass.getName()
                                + ": " + re);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Error in accessing 'getRequestPayload' method on "
                                + payloadHolderClass.getName(), re);
            }
        } catch (Exception e) {
            // Any other failure is logged at error level and swallowed, so the outgoing call goes
            // ahead without the header.
            logger.error("Error in adding header to jboss remoting3 request, payloadHolder : " + payloadHolder, e);
        }
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        // Snapshot details are unsupported, and every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
