package com.appdynamics.opentelemetry.util;

import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The spans open on the current thread, innermost on top.
 */
public final class AppdynamicsSpanThreadLocal {

    /**
     * One deque per thread; push and poll both work at the head, so the last span pushed is the
     * first one out.
     */
    private static final ThreadLocal<Deque<AppdynamicsSpan>> SPANS = new ThreadLocal<Deque<AppdynamicsSpan>>() {
        @Override
        protected Deque<AppdynamicsSpan> initialValue() {
            return new ArrayDeque<AppdynamicsSpan>();
        }
    };

    private AppdynamicsSpanThreadLocal() {
    }

    public static void pushSpan(AppdynamicsSpan span) {
        // Null is ignored, so it never shows up as an open span.
        if (span != null) {
            SPANS.get().push(span);
        }
    }

    /**
     * @return the innermost span, removed, or null when none is open
     */
    public static AppdynamicsSpan popSpan() {
        Deque<AppdynamicsSpan> spans = SPANS.get();
        AppdynamicsSpan span = spans.poll();
        if (spans.isEmpty()) {
            // Removed when empty, so pooled threads do not hold on to the deque. The next call on
            // the thread gets a fresh one.
            SPANS.remove();
        }
        return span;
    }

    /**
     * @return the innermost span, or null when none is open
     */
    public static AppdynamicsSpan peek() {
        // On a thread with no spans, this creates an empty deque that stays until a pop.
        return SPANS.get().peek();
    }
}
