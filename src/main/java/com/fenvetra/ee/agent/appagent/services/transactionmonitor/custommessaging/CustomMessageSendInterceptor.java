/*
 * Instruments a custom message send as an exit call of type CUSTOM_ASYNC, working through the
 * shared static payloadDecorator, which must be set before any of these hooks run. The service
 * name the decorator reads from the payload identifies the backend and becomes the snapshot
 * detail. The correlation header built here is written into the payload through the same
 * decorator. When downstream transaction detection is disabled, the base exit-call handling is
 * skipped and only the context is propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

@Deprecated
public class CustomMessageSendInterceptor extends ATransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomMessageSendInterceptor");

    private static final String NAME = "com.fenvetra.CustomMessageSendInterceptor";
    private static final String DESCRIPTION = "exit.custom.MessageSend";

    private static IPayloadDecorator payloadDecorator;

    /**
     * Captured once in the constructor, so a later change of the logger level does not affect this
     * instance's debug output.
     */
    private final boolean isDebug;
    
    
    public CustomMessageSendInterceptor()
    {
        isDebug = logger.isDebugEnabled();
    }
    
    
    /**
     * When downstream transaction detection is disabled, only the current context is propagated.
     */
    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env)
    {
        if(TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled())
        {
            // Returns without calling the superclass, so no backend resolution or exit-call
            // tracking happens on this path.
            propagateTransactionContext(env,null);
        } else
        {
            super.onMethodBeginTracked(env);
        }
    }
    

    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment methodEnv, IRequestDataStore context) {
        Object invokedObject = methodEnv.getInvokedObject();
        // Without an invoked object there is no resolver, so no backend is identified for this
        // call.
        if(invokedObject == null)
        {
            return null;
        }

        //get the identifying service name from the payload
        String serviceName = payloadDecorator.getIdentifyingServiceName(methodEnv);
        
        // A new resolver is built on every call, keyed only by the payload's service name, so
        // sends with the same service name resolve to the same backend.
        return new CustomBackendResolver(serviceName);
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // No carrier is produced here; setHeaderOnCarrier hands whatever carrier it receives to
        // the decorator, which decides how the header is stored.
        return null;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        String transactionHeader = null;

        // With a context, the header is built from the current exit call's component ID and exit
        // component and the correlated exit call counter. A null context yields the disabling
        // header instead.
        transactionHeader = context != null ?
                TransactionCorrelator.getCorrelationHeader(context,
                        getExitPointType(),
                        EnumHelper.getName(getExitPointType(), getExitPointType()),
                        context.getCurrentExitCall().getComponentID(),
                        context.getCorrelatedExitCallCounter(),
                        false,
                        false,
                        context.getCurrentExitCall().getExitComponent(),
                        false,
                        TransactionMonitoringService.getTransactionMonitor(),
                        TransactionMonitoringService.getTransactionMonitor().getConfigChannel()) :
                TransactionCorrelator.getDisablingCorrelationHeader();
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // The decorator's boolean result is ignored, so a failed insertion goes unnoticed here.
        payloadDecorator.addHeaderToPayload(carrier, headerName, headerValue);
    }

    protected boolean isBackendCallMarker() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {

        if(isDebug)
        {
            logger.debug("In CustomMessageSendInterceptor :: addBackendCallDetailsForSnapshot - for custom message sender " + env);
        }
        
        Object invokedObject = env.getInvokedObject();
        if(invokedObject == null)
        {
            return;
        }

        //get the identifying service name from the payload
        String serviceName = payloadDecorator.getIdentifyingServiceName(env);
        
        // Uses the same decorator lookup as getBackendResolver, so the snapshot detail matches the
        // resolved backend name.
        exitCallDetail.setDetailString(serviceName);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Also passed into the correlation header, so changing it alters both the exit type and
        // the header content.
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected boolean isTransactionCorrelator() {
        // This flag and the two below return true, turning on correlation, host resolution at
        // method begin and metrics reporting in the base interceptor.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
