package com.fenvetra.ee.agent.util.reflect;

import java.util.Map;

/**
 * Shared parameter-type and argument arrays for reflective calls.
 */
public final class Types {

    /**
     * These arrays are shared by every caller and Java arrays are mutable. Elements must never be
     * written, or every reflective lookup that uses them sees the change.
     */
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Each array lists parameter types in declaration order. For example, {String, Object} matches
     * only a method declared as (String, Object).
     */
    public static final Class<?>[] STRING_CLASS_ARRAY = new Class<?>[]{String.class};
    public static final Class<?>[] STRING_STRING_CLASS_ARRAY = new Class<?>[]{String.class, String.class};
    public static final Class<?>[] STRING_OBJECT_CLASS_ARRAY = new Class<?>[]{String.class, Object.class};
    public static final Class<?>[] OBJECT_CLASS_ARRAY = new Class<?>[]{Object.class};
    public static final Class<?>[] OBJECT_OBJECT_CLASS_ARRAY = new Class<?>[]{Object.class, Object.class};
    public static final Class<?>[] INT_CLASS_ARRAY = new Class<?>[]{int.class};
    public static final Class<?>[] CLASS_CLASS_ARRAY = new Class<?>[]{Class.class};
    public static final Class<?>[] MAP_CLASS_ARRAY = new Class<?>[]{Map.class};
    public static final Class<?>[] STRING_BYTE_ARRAY_CLASS_ARRAY = new Class<?>[]{String.class, byte[].class};

    private Types() {
    }
}
