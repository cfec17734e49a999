package com.appdynamics.opentelemetry.api;

/**
 * A span the agent opened for a transaction's entry or exit.
 */
public interface OtelSpan {

    void endSpan();

    /**
     * @return true once the span's context was written into the outgoing call
     */
    boolean isSpanPropagated();

    /**
     * The value given here is what isSpanPropagated returns.
     */
    void setSpanPropagated(boolean propagated);

    /**
     * Marks the span as failed, with the throwable's details.
     */
    void recordSpanError(Throwable throwable);

    void setSpanErrorStatus(String errorDescription);
}
