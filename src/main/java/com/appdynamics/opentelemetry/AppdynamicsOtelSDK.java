/*
 * Bridges the agent's tracing and logging hooks to the OpenTelemetry SDK. It builds the SDK once,
 * at construction, and keeps a per-thread stack of spans. createIncomingSpan and
 * createOutgoingSpan push onto that stack, and the endXxxSpan methods pop from it. Errors and log
 * records attach to whatever span is on top. Outgoing spans are written into the carrier through
 * the configured propagators. The log pipeline, which has its own OTLP exporter, resource and
 * scrubber, is built lazily on the first pushLogRecord call.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsDelegatingPropagator;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsTraceContextProvider;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.appdynamics.opentelemetry.metrics.GarbageCollector;
import com.appdynamics.opentelemetry.metrics.MemoryPools;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggage;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggageEntry;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpanAttribute;
import com.appdynamics.opentelemetry.sdk.AppdynamicsTraceContext;
import com.appdynamics.opentelemetry.util.AppdynamicsSpanThreadLocal;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.common.ComponentLoader;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.exporter.otlp.internal.OtlpLogRecordExporterProvider;
import io.opentelemetry.instrumentation.resources.HostResourceProvider;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.internal.DefaultConfigProperties;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.SdkLoggerProviderBuilder;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.ExceptionAttributes;
import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ThreadIncubatingAttributes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Declared a singleton so that the global OpenTelemetry instance and the JVM metric observers set
 * up in the constructor are created once.
 */
@Singleton
public final class AppdynamicsOtelSDK implements OtelSdk {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
        "com.fenvetra.OpenTelemetry.AppdynamicsOtelSDK");
    /**
     * Wraps logger with rate limiting so that a repeated debug message, such as the missing-span
     * notice in pushLogRecord, does not flood the agent log.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5,
        5 * 60 * 1000L, true, true);

    private static final String LOG_PREFIX = "AppD OpenTelemetry Java Agent: ";

    public static final String TRACER_NAME = "Appdynamics";
    public static final String TRACER_VERSION = "1.0.0";
    /**
     * One shared empty baggage instance, returned by emptyBaggage, so callers do not allocate a
     * new one each time.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new AppdynamicsBaggage(Baggage.empty());

    public static final String OTEL = "otel.";
    /**
     * Fallback service.name, used when neither otel.service.name nor otel.resource.attributes
     * supplies a value.
     */
    public static final String DEFAULT_SERVICE_NAME = "unknown_service:java";
    public static final String OTEL_RESOURCE_ATTRIBUTES = "otel.resource.attributes";
    public static final String APPD_BT_ID = "appd.bt.id";
    public static final String APPD_BT_NAME = "appd.bt.name";
    public static final String APPD_REQUEST_GUID = "appd.request.guid";
    /**
     * Last-resort service.instance.id, used when there is no configured value, no controller node
     * name and no host name.
     */
    public static final String UNKNOWN_SERVICE_INSTANCE_ID = "UNKNOWN";
    public static final String LOGGER_NAME = "logger.name";
    public static final String SEVERITY = "severity";

    private final OpenTelemetry openTelemetrySdk;
    private final Tracer tracer;
    /**
     * Starts as the autoconfigured SDK's provider and is replaced by the OTLP-backed provider
     * built in setSdkLoggerProvider() on the first log push.
     */
    private SdkLoggerProvider sdkLoggerProvider;
    /**
     * Stays null until the lazy logger setup runs, or when the agent injector is absent; while
     * null, messages pass through getScrubbedMessage unchanged.
     */
    private SensitiveDataScrubber dataScrubber;
    /**
     * Volatile so that a flag set by one thread is seen by others; pushLogRecord checks it to
     * decide whether the logger pipeline still has to be built.
     */
    private volatile boolean isSdkLoggerSet = false;

    @Inject
    public AppdynamicsOtelSDK() {
        // setResultAsGlobal also registers this SDK as the process-wide OpenTelemetry instance, so
        // library code reading the global gets the same providers.
        AutoConfiguredOpenTelemetrySdk sdk = AutoConfiguredOpenTelemetrySdk.builder()
            .setResultAsGlobal()
            .build();
        tracer = sdk.getOpenTelemetrySdk().getTracer(TRACER_NAME, TRACER_VERSION);
        this.openTelemetrySdk = sdk.getOpenTelemetrySdk();
        // JVM garbage-collector and memory-pool metrics are registered here, once, against the
        // global SDK that was just installed.
        GarbageCollector.registerObservers();
        MemoryPools.registerObservers();
        sdkLoggerProvider = sdk.getOpenTelemetrySdk().getSdkLoggerProvider();
        logger.info("OTel SDK initialised");
    }

    /**
     * Installs a ready logger provider and raises isSdkLoggerSet, which makes pushLogRecord skip
     * its lazy build from then on.
     */
    void setSdkLoggerProvider(SdkLoggerProvider sdkLoggerProvider) {
        this.sdkLoggerProvider = sdkLoggerProvider;
        this.isSdkLoggerSet = true;
    }

    /**
     * Looks up the scrubber through the agent's injector; if the injector is not available yet,
     * the field is left null and scrubbing is skipped.
     */
    void setSensitiveDataScrubber()
    {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        this.dataScrubber = (dagger != null) ? dagger.getSensitiveDataScrubber() : null;
    }

    /**
     * Builds a logger pipeline separate from the autoconfigured one: a merged resource, an OTLP
     * exporter, and a batch processor that reports its own metrics to the SDK meter provider. It
     * is synchronized so that concurrent builds are serialized. The scrubber is fetched here,
     * late, so the agent injector is more likely to be ready.
     */
    private synchronized void setSdkLoggerProvider() {
        // An empty override map leaves the values to the standard OTel system-property and
        // environment-variable sources that DefaultConfigProperties reads.
        ConfigProperties config = DefaultConfigProperties.create(Collections.emptyMap(),
            ComponentLoader.forClassLoader(AppdynamicsOtelSDK.class.getClassLoader()));
        Resource mergedResource = getResource(config);
        SdkLoggerProviderBuilder loggerProviderBuilder = SdkLoggerProvider.builder();
        loggerProviderBuilder.setResource(mergedResource);
        LogRecordExporter logExporter = new OtlpLogRecordExporterProvider().createExporter(config);
        LogRecordProcessor logProcessor = BatchLogRecordProcessor.builder(
                logExporter).setMeterProvider(this.openTelemetrySdk.getMeterProvider())
            .build();
        loggerProviderBuilder.addLogRecordProcessor(logProcessor);
        SdkLoggerProvider sdkLoggerProvider = loggerProviderBuilder.build();
        this.setSensitiveDataScrubber();
        this.setSdkLoggerProvider(sdkLoggerProvider);
        logger.info("OTel SDK Logger initialised");
    }

    /**
     * Builds the resource attached to exported log records. For service.instance.id, the first
     * value found wins: the configured value, then the controller node directory name if a node
     * name is set, then the host resource's host.name, then UNKNOWN.
     */
    Resource getResource(ConfigProperties config) {
        Resource defaultResource = Resource.getDefault();
        Resource hostResource = new HostResourceProvider().createResource(config);
        String serviceNamespace = this.getAttributeValueFromConfig(config, ServiceAttributes.SERVICE_NAMESPACE.getKey());
        String serviceName = this.getAttributeValueFromConfig(config, ServiceAttributes.SERVICE_NAME.getKey());
        String serviceInstanceId = this.getAttributeValueFromConfig(config, ServiceAttributes.SERVICE_INSTANCE_ID.getKey());
        AttributesBuilder builder = Attributes.builder();
        // For example, with no otel.service.name and no service.name in otel.resource.attributes,
        // this puts unknown_service:java.
        builder.put(ServiceAttributes.SERVICE_NAME, serviceName != null ? serviceName : DEFAULT_SERVICE_NAME);
        builder.put(ServiceAttributes.SERVICE_NAMESPACE, serviceNamespace);
        if (serviceInstanceId == null) {
            ServiceComponent dagger = LifeCycleManager.getInjector();
            String nodeNameFromController = null;
            if (dagger != null && dagger.getInstallManager() != null) {
                nodeNameFromController = dagger.getInstallManager().isNodeNameSet()?
                        dagger.getInstallManager().getNodeDirName():null;
            }
            // With no configured instance id and no node name, host.name from the host resource is
            // used, for example a machine called app01 gives service.instance.id=app01.
            serviceInstanceId = nodeNameFromController != null? nodeNameFromController
                : hostResource.getAttribute(HostIncubatingAttributes.HOST_NAME);
            if(nodeNameFromController == null) {
                logger.warn("Using hostname as Node name, as not node name is not set in agent.");
            }
        }
        builder.put(ServiceAttributes.SERVICE_INSTANCE_ID, serviceInstanceId != null ? serviceInstanceId : UNKNOWN_SERVICE_INSTANCE_ID);
        Resource serviceResource = Resource.create(builder.build());
        // Resource.merge lets the argument's attributes win on key clashes, so the service
        // attributes override the defaults' service.name, and host attributes come last.
        Resource mergedResource = defaultResource.merge(serviceResource).merge(hostResource);
        return mergedResource;
    }

    /**
     * Resolves a resource attribute from two places. First it looks for the dedicated property,
     * for example otel.service.name. Only if that is absent does it look up the bare key,
     * service.name, in the otel.resource.attributes map. It returns null if neither place has the
     * value.
     */
    private String getAttributeValueFromConfig(ConfigProperties config, String key) {
        String configProperty = OTEL + key;
        String value = config.getString(configProperty, null);
        if (value != null) {
            return value;
        }
        Map<String, String> resourceAttributes = config.getMap(OTEL_RESOURCE_ATTRIBUTES);
        value = resourceAttributes.get(key);
        return value;
    }

    private void logPushLogRecord() {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing log record..");
        }
    }

    private void logPushSpan(final AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing span=" + span);
        }
    }

    private void logPopSpan(final AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "popped span=" + span);
        }
    }

    /**
     * Every span created here goes onto the current thread's stack, so later peek, pop and end
     * calls on the same thread see it.
     */
    private void pushSpan(AppdynamicsSpan span) {
        logPushSpan(span);
        AppdynamicsSpanThreadLocal.pushSpan(span);
    }

    /**
     * Removes and returns the top of the current thread's span stack without ending the span;
     * ending is done by endSpan.
     */
    @Override
    public AppdynamicsSpan popSpan() {
        logger.debugParams("{} popping span...", LOG_PREFIX);
        AppdynamicsSpan span = AppdynamicsSpanThreadLocal.popSpan();
        logPopSpan(span);
        return span;
    }

    @Override
    public AppdynamicsSpan peekSpan() {
        logger.debugParams("{} peeking span...", LOG_PREFIX);
        return AppdynamicsSpanThreadLocal.peek();
    }

    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider traceContextProvider) {
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }

        OtelPropagator otelPropagator = traceContextProvider.provideAppdynamicsPropagator();
        OtelContext otelContext = this.extractParentContext(otelPropagator);
        // Baggage is taken from the carrier in both branches below, even when the extracted trace
        // parent is ignored.
        OtelBaggage otelBaggage = this.extractBaggage(otelContext, otelPropagator);
        SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.CONSUMER : SpanKind.SERVER;

        AppdynamicsSpan inProcessSpan = peekSpan();
        if (inProcessSpan != null) {
            Span parentSpan = inProcessSpan.getSpan();
            Span incomingSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                .setSpanKind(spanKind)
                .setParent(Context.current().with(parentSpan))
                .startSpan();
            AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan, spanKind);
            this.putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
            this.putBaggageInSpan(otelBaggage, span);
            this.pushSpan(span);
            return span;
        }

        // extractParentContext always returns an AppdynamicsTraceContext, so this cast holds for
        // contexts produced by this class.
        AppdynamicsTraceContext appdynamicsTraceContext = (AppdynamicsTraceContext) otelContext;
        // The scope makes the extracted remote context current only while the span is built;
        // without it, the span would start a new trace instead of continuing the caller's trace.
        try (Scope scope = appdynamicsTraceContext.makeCurrent()) {
            Span incomingSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                .setSpanKind(spanKind)
                .startSpan();
            AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan, spanKind);
            this.putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
            this.putBaggageInSpan(otelBaggage, span);
            this.pushSpan(span);
            return span;
        }
    }

    /**
     * Copies each baggage entry onto the span as its key and value string; a null or
     * non-Appdynamics baggage, such as the null from extractBaggage, adds nothing.
     */
    private void putBaggageInSpan(OtelBaggage otelBaggage, AppdynamicsSpan span) {
        if (!(otelBaggage instanceof AppdynamicsBaggage)) {
            return;
        }
        AppdynamicsBaggage appdynamicsBaggage = (AppdynamicsBaggage)otelBaggage;
        appdynamicsBaggage.forEach( (k, v) -> span.addBaggage(new AppdynamicsBaggageEntry(k, v.getValue())));
    }

    /**
     * Each attribute's key and value are turned into strings with toString; a null list adds
     * nothing.
     */
    public void putAttributesInSpan(List<OtelSpanAttribute> spanAttributes, AppdynamicsSpan span,
                                     SpanKind spanKind) {
        if (spanAttributes != null) {
            for (OtelSpanAttribute spanAttribute : spanAttributes) {
                span.setAttribute(spanAttribute.getKey().toString(), spanAttribute.getValue().toString());
            }
        }
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        if(!(otelContext instanceof AppdynamicsTraceContext)) {
            logger.debugParams("Baggage cannot be extracted.  OtelContext is invalid.");
            return null;
        }
        W3CBaggagePropagator w3CBaggagePropagator = W3CBaggagePropagator.getInstance();
        Object carrier = otelPropagator.getCarrier();
        AppdynamicsDelegatingPropagator getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        Context baggageContext = w3CBaggagePropagator.extract(
            (AppdynamicsTraceContext)otelContext, carrier, getter);
        Baggage baggage = Baggage.fromContext(baggageContext);
        return new AppdynamicsBaggage(baggage);
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        TextMapPropagator textMapPropagator = this.openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = otelPropagator.getCarrier();
        Context parentContext = textMapPropagator.extract(Context.current(), carrier,
            new AppdynamicsDelegatingPropagator(otelPropagator)
        );
        return new AppdynamicsTraceContext(parentContext);
    }

    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider traceContextProvider, OtelSpan parentSpan) {
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }

        Context parentContext = getParentContext(parentSpan);
        SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.PRODUCER: SpanKind.CLIENT;
        return createOutgoingSpanInternal(traceContextProvider, parentContext, spanKind);
    }

    /**
     * The order is build, add attributes, inject into the carrier, push, so the headers written
     * carry this new span's ids before the caller sends the request.
     */
    private OtelSpan createOutgoingSpanInternal(OtelTraceContextProvider traceContextProvider,
        Context parentContext, SpanKind spanKind) {

        String spanName = traceContextProvider.provideSpanName();
        SpanBuilder spanBuilder = tracer.spanBuilder(spanName).setSpanKind(spanKind);
        // When no parent context is resolved, the builder falls back to its default, the thread's
        // current context.
        if (parentContext != null) {
            spanBuilder.setParent(parentContext);
        }
        Span currentSpan =  spanBuilder.startSpan();
        AppdynamicsSpan span = new AppdynamicsSpan(currentSpan, spanKind);
        this.putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);

        propagateSpan(span, traceContextProvider.provideAppdynamicsPropagator());
        pushSpan(span);
        return span;
    }

    /**
     * Returns null when neither the given span nor the stack top is an AppdynamicsSpan, for
     * example a NoOpSpan or an empty stack.
     */
    private Context getParentContext(OtelSpan parentSpan) {
        if (parentSpan == null) {
            parentSpan = peekSpan();
        }
        return (parentSpan instanceof AppdynamicsSpan) ? Context.current().with(((AppdynamicsSpan)parentSpan).getSpan()) : null;
    }

    @Override
    public void propagateSpan(OtelSpan span,
        OtelPropagator propagator) {
        if (span instanceof AppdynamicsSpan && propagator != null && propagator.getCarrier() != null) {
            Span currentSpan = ((AppdynamicsSpan)span).getSpan();
            try (final Scope s = currentSpan.makeCurrent()) {
                this.propagateSpan(Context.current(), propagator);
                span.setSpanPropagated(true);
            } catch (Exception t) {
                logger.error("Error during client span creation: ", t);
            }
            return;
        }
        span.setSpanPropagated(false);
    }

    /**
     * Injects through the configured propagators, writing each header via
     * AppdynamicsDelegatingPropagator into the caller's carrier.
     */
    private void propagateSpan(Context context,
        OtelPropagator propagator) {
        TextMapPropagator textMapPropagator = this.openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier,
            new AppdynamicsDelegatingPropagator(propagator));
    }

    @Override
    public void endServerSpan() {
        endSpan(SpanKind.SERVER);
    }

    @Override
    public void endProducerSpan() {
        endSpan(SpanKind.PRODUCER);
    }

    @Override
    public void endClientSpan() {
        endSpan(SpanKind.CLIENT);
    }


    @Override
    public void endConsumerSpan() {
        endSpan(SpanKind.CONSUMER);
    }

    /**
     * Ends and pops the top span only if its kind matches the request. For example, endClientSpan
     * while a SERVER span is on top logs and leaves the stack unchanged, so mismatched end calls
     * cannot close an outer span.
     */
    private void endSpan(SpanKind spanKind) {
        try {
            AppdynamicsSpan currentSpan = peekSpan();
            if (currentSpan != null) {
                SpanKind currentSpanKind = currentSpan.getSpanKind();
                if (currentSpanKind != spanKind) {
                    logger.debugParams("Not ending {} span when endSpan for {} is called",
                        currentSpanKind, spanKind);
                    return;
                }
            }
            // With an empty stack, currentSpan is null and the pop is still tried. A
            // NoSuchElementException thrown there is caught below and logged at debug.
            popSpan();
            // The instanceof test also skips null, so ending is attempted only for a span that was
            // actually peeked.
            if (currentSpan instanceof AppdynamicsSpan) {
                currentSpan.getSpan().end();
            }
        } catch (final NoSuchElementException e) {
            logger.debug(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
        List<OtelSpanAttribute> attributes) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
        List<OtelSpanAttribute> attributes, boolean isMQ) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, isMQ);
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        // A null value becomes an empty string, so the attribute later stringified in
        // putAttributesInSpan always has a value.
        String notNullValue = (value != null) ? value : "";
        return new AppdynamicsSpanAttribute(key, notNullValue);
    }

    /**
     * Applies only to the span on top of the current thread's stack; with no open span, the
     * throwable is dropped.
     */
    @Override
    public void recordSpanError(Throwable throwable) {
        AppdynamicsSpan span = peekSpan();
        if (span != null) {
            span.recordSpanError(throwable);
            logger.debugParams("{} setting span error status, desc: {}", LOG_PREFIX, throwable);
        }
    }

    @Override
    public void setSpanErrorStatus(String errorDesc) {
        AppdynamicsSpan span = peekSpan();
        if (span != null) {
            span.setSpanErrorStatus(errorDesc);
            logger.debugParams("{} setting span error status, desc: {}", LOG_PREFIX, errorDesc);
        }
    }

    @Override
    public void pushLogRecord(String loggerName, String level, String message,
                              Throwable throwable, String btId, String btName, String requestGuid) {
        // The flag is read outside the lock, so setSdkLoggerProvider() runs whenever no provider
        // has been installed yet by the time of the check.
        if (!isSdkLoggerSet) {
            setSdkLoggerProvider();
        }
        LogRecordBuilder logRecord = sdkLoggerProvider.loggerBuilder(loggerName).build().logRecordBuilder();
        logRecord.setSeverity(levelToSeverity(level)); //level
        logRecord.setSeverityText(level);
        logRecord.setBody(getScrubbedMessage(message, false)); //message

        AttributesBuilder attributes = Attributes.builder();
        attributes.put(LOGGER_NAME, loggerName);
        attributes.put(SEVERITY, level);

        Thread currentThread = Thread.currentThread();
        attributes.put(ThreadIncubatingAttributes.THREAD_NAME, currentThread.getName());
        attributes.put(ThreadIncubatingAttributes.THREAD_ID, currentThread.getId());
        if (throwable != null) {
            attributes.put(ExceptionAttributes.EXCEPTION_TYPE, throwable.getClass().getName());
            String throwableMsg = throwable.getMessage();
            // The exception message and the stack trace are scrubbed as THROWABLE text, while the
            // body is scrubbed as LOGGER_MESSAGE; both also use the LOG_RECORD rules.
            attributes.put(ExceptionAttributes.EXCEPTION_MESSAGE, getScrubbedMessage(throwableMsg, true));
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            throwable.printStackTrace(pw);
            pw.close();
            String stacktrace = writer.toString();
            attributes.put(ExceptionAttributes.EXCEPTION_STACKTRACE, getScrubbedMessage(stacktrace, true));
        }
        attributes.putAll(getTransactionAttributes(btId, btName, requestGuid));
        logRecord.setAllAttributes(attributes.build());

        // The span context comes from the stack top rather than Context.current(), because agent
        // spans live on the thread-local stack and are not kept current.
        if (peekSpan() != null) {
            logRecord.setContext(Context.current().with(peekSpan().getSpan()));
        } else if (logger.isDebugEnabled()){
            rateLimitLogger.debugParams(
                "Cannot set Context info for Logger: {}, Severity: {}, as span is null. ", loggerName,
                level);
        }
        logRecord.emit();
        logPushLogRecord();
    }

    /**
     * Picks the rule set for the scrubber from the text's origin. For example, a stack trace is
     * scrubbed with [THROWABLE, LOG_RECORD]. With no scrubber, the text is returned as is.
     */
    private String getScrubbedMessage(String message, boolean isThrowable) {
        if (dataScrubber != null) {
            List<ErrorType> types = new ArrayList<>();
            if (isThrowable) {
                types.add(ErrorType.THROWABLE);
            } else {
                types.add(ErrorType.LOGGER_MESSAGE);
            }
            types.add(ErrorType.LOG_RECORD);
            message = dataScrubber.scrubMessage(message, types);
        }
        return message;
    }

    /**
     * Adds the agent's business-transaction id, name and request GUID as record attributes, so
     * exported logs can be matched to transactions.
     */
    private Attributes getTransactionAttributes(String btId, String btName, String requestGuid) {
        AttributesBuilder attributes = Attributes.builder();
        attributes.put(APPD_BT_ID,
            btId);
        attributes.put(APPD_BT_NAME,
            btName);
        attributes.put(APPD_REQUEST_GUID, requestGuid);
        return attributes.build();
    }

    /**
     * Matches agent level names without regard to case. For example, "warn" gives WARN and "ALL"
     * gives TRACE, while a name not listed, such as "FATAL", gives UNDEFINED_SEVERITY_NUMBER.
     */
    private Severity levelToSeverity(String level) {
        if (StringOperations.eqIgnoresCase("INFO", level)) {
            return Severity.INFO;
        } else if (StringOperations.eqIgnoresCase("DEBUG", level)) {
            return Severity.DEBUG;
        } else if (StringOperations.eqIgnoresCase("WARN", level)) {
            return Severity.WARN;
        } else if (StringOperations.eqIgnoresCase("ERROR", level)) {
            return Severity.ERROR;
        } else if (StringOperations.eqIgnoresCase("TRACE", level) ||
            StringOperations.eqIgnoresCase("ALL", level)) {
            return Severity.TRACE;
        } else {
            return Severity.UNDEFINED_SEVERITY_NUMBER;
        }
    }
}
