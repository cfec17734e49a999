/*
 * Starts business transactions when a message handler gets a message, continuing any trace context
 * and correlation carried in that message's headers. If propagation is enabled,
 * onMethodBeginTracked first hands traceparent and tracestate to the monitor. It then reads the
 * correlation header. With no header, a fresh transaction starts only if Spring Integration entry
 * detection is on and no transaction is running. With a header and no running transaction,
 * correlation is set up and its ownership flag is merged into the state returned by the base begin
 * hook. Any Throwable is logged and null is returned, so agent errors do not reach the handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringIntegrationMessageHandlerEntryInterceptor extends APOJOEntryPointInterceptor {

    // ----- INTERCEPTOR FIELDS -----

    /**
     * The constant interceptor NAME
     */
    private static final String NAME = "com.fenvetra.SpringIntegrationMessageHandlerEntryInterceptor";

    /**
     * The DESC for interceptor.
     */
    private static final String DESC = "entry.spring.MessageHandlerInterceptor";

    /**
     * Numeric id taken from this interceptor's position in the FastInterceptorClassRegistry.Id
     * enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();

    private final ITransactionAcceptor txAcceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationMessageHandlerEntryInterceptor(ATEPConstructorArgs epArgs) {
        super(epArgs);
        this.txMonitor = epArgs.getTransactionMonitor();
        // The acceptor is built around the same monitor this interceptor queries.
        this.txAcceptor = new SpringIntegrationTransactionAcceptor(txMonitor);
        this.traceContextConfiguration = epArgs.getTraceContextConfiguration();
    }

    /**
     * We can artificially set the correlation header through SetUpCorrelation method.
     * Endpoints will use the correlation header and link the flow map correctly.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {

        try{
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparent =
                        SpringIntegrationHelper.readTraceparentHeaderFromParameter(paramValues);
                // Tracestate is only read and applied when a traceparent header is present.
                if(traceparent != null){
                    String tracestate =
                            SpringIntegrationHelper.readTracestateHeaderFromParameter(paramValues);

                    txMonitor.setUpTraceContext(traceparent, tracestate);

                }
            }
            String header = SpringIntegrationHelper.readCorrelationHeaderFromParameter(paramValues);
            logger.debugParams("Header read = {}", new Object[]{header});
            // A message without a correlation header starts an unlinked transaction only when
            // detection is enabled and the thread has no transaction yet.
            if (header == null) {
                if (txMonitor.isSpringIntegrationEntryPointDetectionEnabled() && txMonitor.getCurrentTransaction() == null) {
                    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                }
                // Null state means nothing was started for this call.
                return null;
            }
            // Correlated messages join only when no transaction is active; a handler running
            // inside an existing transaction adds no entry point. Unlike the no-header branch,
            // this branch does not check the detection flag itself.
            if (txMonitor.getCurrentTransaction() == null) {
                // The boolean from setUpCorrelation is merged into the base state by
                // InterceptorStateUtils.mergeStatus, so the flag is carried together with the
                // begin state.
                boolean ownsCRC = txMonitor.setUpCorrelation(CorrelationHeaders.create(header));
                return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCRC);
            }
            return null;
        } catch (Throwable e){
            logger.error("Error - ", e);
            return null;
        }

    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getInterceptorId
     */
    public int getInterceptorId() {
        return ID;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getName
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getDescription
     */
    public String getDescription() {
        return DESC;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        return txMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    @Override
    public int getPriority() {
        // One above the base priority, so this interceptor ranks just ahead of the default for
        // plain-object entry points.
        return super.getPriority() + 1;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationMessageHandlerEntryInterceptor";
    }

    // Open Telemetry

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator (Object object, Object[] params, IBTContext ibtContext) {
        // The propagator reads headers from the first parameter, the message handed to the
        // handler.
        return new SpringIntegrationMessagePropagator(params[0]);
    }
}
