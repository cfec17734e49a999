package com.fenvetra.ee.util.collections.bounded;

/**
 * A bounded collection with {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED} refused an element;
 * it reaches the caller as the cause of a RuntimeException.
 */
public class BoundsExceededException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The bound in force when the element was refused. setNewUpperBound may have changed it since.
     */
    private final int upperBound;

    public BoundsExceededException(String message, int upperBound) {
        super(message);
        this.upperBound = upperBound;
    }

    public int getUpperBound() {
        return upperBound;
    }
}
