/*
 * Starts transaction tracking for methods that receive Amazon SQS messages, using headers carried
 * on the message. On method begin it fetches the SQS rule context for the transformation id and
 * uses that rule's data gatherer config to pull the message object out of the invocation. When
 * trace propagation is configured, it reads the trace headers from the message first. It then
 * reads the correlation header, sets up correlation from it, and merges whether it owns that
 * correlation into the base class's begin result. Custom rule configuration is parsed by an
 * SQSCustomInterceptorParser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class SQSEntryPointInterceptor extends APOJOEntryPointInterceptor implements ICustomInterceptorConfigParser {
    /**
     * Derived from the registry's SQSEntryPoint position, so it follows any reordering of that
     * enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
    private static final String NAME = "com.fenvetra.SQSEntryPoint";
    private static final String DESC = "entry.amazon-sqs.SQSEntryPoint";
    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    private final TraceContextConfiguration traceContextConfiguration;
    private final SQSCustomInterceptorParser customInterceptorParser = new SQSCustomInterceptorParser();
    private final MessageUtil messageUtil = new MessageUtil();

    public SQSEntryPointInterceptor() {
        // With no injector, traceContextConfiguration stays null and trace headers are never read
        // by this instance.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger == null) {
            traceContextConfiguration = null;
        } else {
            traceContextConfiguration = dagger.getTraceContextConfiguration();
        }
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The rule context says where the message sits among the invoked object and the arguments
        // for this transformation.
        SQSRuleContext context = CustomActivityUtil.getRuleContext(txMonitor, transformationId, SQSRuleContext.class);
        MethodInvocationDataGathererConfig payloadPointer = context.getDataGathererConfig();
        // At method begin there is no return value yet, so null is passed in its place.
        Object messageObject = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, null, payloadPointer);
        if (messageObject == null) {
            logger.debug("Message object is null");
            return null;
        }

        if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {
            // Trace context is set up before correlation. Tracestate is read only when a
            // traceparent is present, and a missing traceparent skips trace setup without ending
            // the method.
            String traceparentHeader = messageUtil.getTraceparentHeader(logger, messageObject);
            if (traceparentHeader != null) {
                String tracestateHeader = messageUtil.getTracestateHeader(logger, messageObject);
                txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        String correlationHeader = messageUtil.getCorrelationHeader(logger, messageObject);
        // Without a correlation header the method returns null and never calls the base class,
        // even if trace context was already set up above.
        if (correlationHeader == null) {
            logger.debug("Correlation header is null");
            return null;
        }
        // ownsCrc records whether this call set up the correlation. mergeStatus folds that flag
        // into the state object returned by the base class's begin handler.
        boolean ownsCrc = txMonitor.setUpCorrelation(CorrelationHeaders.create(correlationHeader));
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    public String getEntryPointType() {
        return "POJO";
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

    public ATransformationRuleContext parse(CustomRuleConfigurationContext configContext) {
        // Uses the parser held in this instance's field.
        return this.customInterceptorParser.parse(configContext);
    }

    public String getLoggerName() {
        return "com.fenvetra.tm.amazon.sqsSQSEntryPoint";
    }
}
