package com.fenvetra.ee.util.nullable;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;

/**
 * Makes sure an enum value is not null before it is compared or used as a key: types with an
 * "unknown" constant get it in place of null; for other types a null value is an error.
 */
public final class NullableTypeUtil {

    private NullableTypeUtil() {
    }

    /**
     * Null becomes UNKNOWN, so callers can compare the value or use it as a key without a null
     * check.
     */
    public static ErrorType getNonNullableValue(ErrorType type) {
        return type == null ? ErrorType.UNKNOWN : type;
    }

    public static SensitiveDataConfig.Type getNonNullableValue(SensitiveDataConfig.Type type) {
        return type == null ? SensitiveDataConfig.Type.UNKNOWN : type;
    }

    /** {@code value}; throws a NullPointerException naming the problem when it is null. */
    public static <T extends Enum<T>> T getNonNullableValue(T value) {
        // ErrorType and SensitiveDataConfig.Type arguments pick the overloads above, which never
        // throw. Other enums fail here with a clear message, not later at first use.
        if (value == null) {
            throw new NullPointerException("A non-null enum value is required here");
        }
        return value;
    }
}
