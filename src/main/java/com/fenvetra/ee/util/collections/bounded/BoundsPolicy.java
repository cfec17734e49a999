package com.fenvetra.ee.util.collections.bounded;

/**
 * What a bounded collection does with an element that would take it past its upper bound. In
 * every case the element is refused; the policies differ in how the refusal is reported.
 */
public enum BoundsPolicy {
    /** The element is dropped and a warning is logged. */
    WARN_IF_BOUND_EXCEEDED,
    /** The element is dropped without a log line. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /**
     * The adding call throws a RuntimeException whose cause is a {@link BoundsExceededException}.
     */
    EXCEPTION_IF_BOUND_EXCEEDED
}
