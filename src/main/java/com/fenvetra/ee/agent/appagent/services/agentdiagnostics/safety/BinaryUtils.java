package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Bit tests on shorts used as flag masks.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    public static boolean isShortBitSet(short n, short position) {
        return ((n >> position) & 1) == 1;
    }

    public static short clearShortBit(short n, short position) {
        return (short) (n & ~(1 << position));
    }

    /**
     * Positions 0 to 15 address the short's bits. Example: setting bit 2 of 1 gives 5.
     */
    public static short setShortBit(short n, short position) {
        return (short) (n | (1 << position));
    }
}
