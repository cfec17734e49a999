package com.fenvetra.ee.util.enums;

/**
 * Enum helpers that tolerate unknown names.
 */
public final class EnumHelper {

    private EnumHelper() {
    }

    /** The constant named {@code name} (trimmed); null when there is none or the name is null. */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name) {
        if (name == null) {
            return null;
        }
        try {
            // Matching is case-sensitive; only surrounding whitespace is forgiven. " X " finds X,
            // but "x" does not.
            return Enum.valueOf(enumClass, name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The name of {@code value}; the name of {@code defaultValue} when value is null. */
    public static <E extends Enum<E>> String getName(E value, E defaultValue) {
        E e = value != null ? value : defaultValue;
        return e == null ? null : e.name();
    }

    /** As {@link #getName(Enum, Enum)}. */
    public static <E extends Enum<E>> String getNameForEnumConstant(E value, E defaultValue) {
        return getName(value, defaultValue);
    }

    public static int getOrdinal(Enum<?> value) {
        // value must not be null.
        return value.ordinal();
    }

    /** A hash that is stable across runs (that of the name); 0 for null. */
    public static int getHashCode(Enum<?> value) {
        // Enum.hashCode is identity-based and can differ between JVM runs, while String.hashCode
        // of the name is fixed.
        return value == null ? 0 : value.name().hashCode();
    }

    public static <E extends Enum<E>> E[] getValues(Class<E> enumClass) {
        return enumClass.getEnumConstants();
    }

    public static int getValuesCount(Class<? extends Enum<?>> enumClass) {
        return enumClass.getEnumConstants().length;
    }
}
