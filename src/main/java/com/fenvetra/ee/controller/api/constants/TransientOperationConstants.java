package com.fenvetra.ee.controller.api.constants;

/**
 * Names shared by the agent and the controller for transient (session bound) operations.
 */
public final class TransientOperationConstants {

    /** Kinds of transient sessions the controller can open on an agent. */
    public enum SESSION_TYPE {
        /**
         * SESSION_TYPE.valueOf needs these exact names; renaming one changes name() and valueOf.
         */
        LIVE_MODE,
        FIND_ENTRY_POINTS,
        UNINSTRUMENTED_TRAFFIC_DISCOVERY
    }

    private TransientOperationConstants() {
    }
}
