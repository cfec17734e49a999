package com.fenvetra.ee.util.nullable;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;

/**
 * Replaces a null enum value with the type's "unknown" constant, so it can be compared and used
 * as a key.
 */
public final class NullableTypeUtil {

    private NullableTypeUtil() {
    }

    public static ErrorType getNonNullableValue(ErrorType type) {
        return type == null ? ErrorType.UNKNOWN : type;
    }

    public static SensitiveDataConfig.Type getNonNullableValue(SensitiveDataConfig.Type type) {
        return type == null ? SensitiveDataConfig.Type.UNKNOWN : type;
    }
}
