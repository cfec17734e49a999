/*
 * Intercepts JAX-RS annotated resource methods on entry and, when header reading is enabled, seeds
 * the current business-transaction context from the request before the base REST interceptor runs
 * its own begin logic. It finds the argument that carries the HTTP headers and reads headers from
 * it by reflectively calling getHeaderString. From that argument it first sets up W3C trace
 * context (traceparent and tracestate), then the singularity correlation header. The correlation
 * result becomes a flag that is merged into the state returned from the begin call. Payload
 * objects come from a per-BT-context cache and are initialised for each invocation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.ARestServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SuppressWarnings("unused")
public class JaxRsAnnotationEntryInterceptor extends ARestServiceInterceptor implements IBasicRequestReflector {
    /**
     * Taken from the position of the matching constant in the registry's Id enum, so reordering
     * that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAnnotationEntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JaxRsAnnotationEntryInterceptor";
    private static final String DESCRIPTION = "entry.webservice.jaxrs.Annotation";
    private final ThreadLocalManager threadLocalManager;
    private final TraceContextConfiguration traceContextConfiguration;
    private final TransactionMonitor txMonitor;
    private final JaxRsAnnotationConfiguration jaxRsAnnotationConfiguration;

    private final BCIEngineService bciEngineService;

    /**
     * Public static and mutable, and filled only once by the static block below with the fully
     * qualified Jakarta REST HTTP-method annotation names.
     */
    public static final HashSet<String> annotations = new HashSet<>();
    static {
        annotations.add("jakarta.ws.rs.GET");
        annotations.add("jakarta.ws.rs.POST");
        annotations.add("jakarta.ws.rs.DELETE");
        annotations.add("jakarta.ws.rs.PUT");
        annotations.add("jakarta.ws.rs.PATCH");
        annotations.add("jakarta.ws.rs.HEAD");
        annotations.add("jakarta.ws.rs.OPTIONS");
    }

    @Inject
    public JaxRsAnnotationEntryInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor, ThreadLocalManager threadLocalManager, TraceContextConfiguration traceContextConfiguration, JaxRsAnnotationConfiguration jaxRsAnnotationConfiguration, BCIEngineService bciEngineService) {
        super(args, jaxRsTransactionAcceptor);
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
        this.txMonitor = args.getTransactionMonitor();
        this.jaxRsAnnotationConfiguration = jaxRsAnnotationConfiguration;
        this.bciEngineService = bciEngineService;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public Object onMethodBeginTracked(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {

        // Stays false when header reading is off, so the merged state then reports that this call
        // set up no correlation.
        boolean ownsCrc = false;

        if (jaxRsAnnotationConfiguration.isReadHeader()) {
            // A result of -1 means no headers argument was found for this transformation; the
            // method then returns the plain base result with no header work and no merge.
            int httpHeaderIndex = JaxRsUtil.getHttpHeaderIndex(paramValues, transformationId);
            if (httpHeaderIndex == -1) {
                return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            }
            // Trace context runs before correlation setup, and both read from the same argument at
            // httpHeaderIndex.
            setupTraceContext(paramValues, httpHeaderIndex);
            ownsCrc = setupCorrelationHeader(paramValues, httpHeaderIndex);
        }

        // The base begin result is combined with ownsCrc through mergeStatus, and the combined
        // value is returned as this call's state.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @SuppressWarnings("squid:S3776")
    protected void setupTraceContext(Object[] paramValues, int httpHeaderIndex) {
        try {
            // Nothing is read when trace propagation is disabled in the configuration.
            if (traceContextConfiguration.isPropagationEnabled()) {
                TraceContext ctx = threadLocalManager.heavyDutyExtractOrCreateBTContext().getTraceContext();
                // An existing non-empty traceparent on the BT context takes precedence, so request
                // headers are consulted only when none is present yet.
                if (ctx == null || StringOperations.isEmpty(ctx.getTraceparent())) {// no trace context on the current BT context yet
                    String traceparentHeader = null;
                    // Reflective call of getHeaderString(String) on the headers argument, with
                    // Types.STRING_CLASS_ARRAY as the parameter-type signature.
                    traceparentHeader =  (String)ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex], "getHeaderString", Types.STRING_CLASS_ARRAY, new Object[]{"traceparent"});
                    if (StringOperations.isNotEmpty(traceparentHeader)) { // Was Trace Context sent by the upstream?
                        String tracestateHeader = null;
                        // The tracestate header is read only after a non-empty traceparent is
                        // found; it may be null and is passed on unchanged.
                        tracestateHeader = (String)ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex], "getHeaderString", Types.STRING_CLASS_ARRAY, new Object[]{"tracestate"});
                        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                    }
                }
            }
        } catch (ReflectionException e) {
            // Failures are swallowed so that the intercepted request continues. Only exceptions
            // whose isCached() is false are logged, and only at debug level.
            if (!e.isCached()) {
                logger.debugParams("Error in extracting headers from method params : ", new Object[]{e});
            }
        }
    }

    @Override
    public String getHeader(Object object, String headerName) {
        String correlationHeader = null;
        try {
            correlationHeader = (String) ReflectionUtility.invokeMethod(object, "getHeaderString",
                    Types.STRING_CLASS_ARRAY, new Object[]{headerName});
        } catch (ReflectionException e) {
            throw new RuntimeException(e);
        }
        logger.debugParams("Read correlation header: {}", new Object[]{correlationHeader});
        return correlationHeader;
    }

    protected boolean setupCorrelationHeader(Object[] paramValues, int httpHeaderIndex) {
        CorrelationHeaders headers = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCorrelationHeaders();
        // A singularity header already present on the BT context wins; headers are read from the
        // argument only when that value is empty.
        if (StringOperations.isEmpty(headers.getSingularityHeader())) {// no Correlation Context populated by singularity header
            headers = getHttpCorrelation(paramValues[httpHeaderIndex]);
            if (StringOperations.isNotEmpty(headers.getSingularityHeader())) {// singularity header present
                // The result of setUpCorrelation becomes ownsCrc in onMethodBeginTracked.
                return txMonitor.setUpCorrelation(headers);
            }
        }
        // Returns false when the context already held a header or the request carried none.
        return false;
    }


    @SuppressWarnings("RedundantThrows")
    @Override
    protected AMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The payload comes from the per-context cache via getRestPayload, and init fills it in
        // with this invocation's details.
        JaxRsBasicPayload payload = (JaxRsBasicPayload) getRestPayload();
        return payload.init(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected JaxRsBasicPayload getRestPayload() {
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // The lookup is keyed by JaxRsBasicPayload.class, and the cast relies on the cache
        // returning an object of that type.
        return (JaxRsBasicPayload) btContext.getCachedPayloadInstance(JaxRsBasicPayload.class);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }
}
