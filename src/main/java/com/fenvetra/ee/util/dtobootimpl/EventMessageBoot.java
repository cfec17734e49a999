package com.fenvetra.ee.util.dtobootimpl;

/**
 * The summary text of an agent event raised by the boot code.
 */
public class EventMessageBoot {

    private final String message;

    public EventMessageBoot(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Returns the bare message, which may be null.
        return message;
    }
}
