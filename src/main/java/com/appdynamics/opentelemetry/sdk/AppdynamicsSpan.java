package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelSpan;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;

/**
 * An OpenTelemetry span the agent opened, with its kind.
 */
public class AppdynamicsSpan implements OtelSpan {

    /**
     * Keeps baggage apart from the span's own attributes.
     */
    public static final String BAGGAGE_ATTRIBUTE_PREFIX = "baggage.";

    private final Span span;
    private final SpanKind spanKind;
    /**
     * Volatile, so a flag set on one thread is seen on another.
     */
    private volatile boolean propagated;

    public AppdynamicsSpan(Span span, SpanKind spanKind) {
        this.span = span;
        this.spanKind = spanKind;
    }

    public Span getSpan() {
        return span;
    }

    public SpanKind getSpanKind() {
        return spanKind;
    }

    public void setAttribute(String key, String value) {
        span.setAttribute(key, value);
    }

    /**
     * Baggage that came with the request is kept on the span as an attribute.
     */
    public void addBaggage(AppdynamicsBaggageEntry entry) {
        // An entry with key user and value 42 becomes the attribute baggage.user=42.
        span.setAttribute(BAGGAGE_ATTRIBUTE_PREFIX + entry.getKey(), entry.getValue());
    }

    @Override
    public void endSpan() {
        span.end();
    }

    @Override
    public boolean isSpanPropagated() {
        return propagated;
    }

    @Override
    public void setSpanPropagated(boolean propagated) {
        this.propagated = propagated;
    }

    @Override
    public void recordSpanError(Throwable throwable) {
        // recordException only adds an event, so the status is set too.
        span.recordException(throwable);
        span.setStatus(StatusCode.ERROR);
    }

    @Override
    public void setSpanErrorStatus(String errorDescription) {
        // A null description is passed on as empty text.
        span.setStatus(StatusCode.ERROR, errorDescription == null ? "" : errorDescription);
    }

    @Override
    public String toString() {
        // Shows the span kind and span id, for logs.
        return "AppdynamicsSpan[" + spanKind + ", " + span.getSpanContext().getSpanId() + "]";
    }
}
