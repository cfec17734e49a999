package com.appdynamics.opentelemetry.api;

/**
 * The span handed out when tracing is off: it records nothing and is never propagated.
 */
public final class NoOpSpan implements OtelSpan {

    /**
     * Stateless, so one shared instance serves every call.
     */
    public static final NoOpSpan INSTANCE = new NoOpSpan();

    private NoOpSpan() {
    }

    @Override
    public void endSpan() {
    }

    @Override
    public boolean isSpanPropagated() {
        // Always false, since setSpanPropagated stores nothing.
        return false;
    }

    @Override
    public void setSpanPropagated(boolean propagated) {
    }

    @Override
    public void recordSpanError(Throwable throwable) {
    }

    @Override
    public void setSpanErrorStatus(String errorDescription) {
    }
}
