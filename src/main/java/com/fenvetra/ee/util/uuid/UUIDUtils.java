package com.fenvetra.ee.util.uuid;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /** A new random (type 4) UUID in its string form. */
    public static String getRandomUUID() {
        // Always 36 characters, lowercase hex in 8-4-4-4-12 groups.
        return UUID.randomUUID().toString();
    }
}
