package com.fenvetra.ee.util.reflect;

/**
 * Passed along a reflective data-gathering call to learn whether it went wrong: it starts valid
 * and is marked invalid when the call fails.
 */
public class DataGathererErrorCheck {

    /**
     * Volatile, so a mark made on another thread is seen by the caller that checks it.
     */
    private volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
