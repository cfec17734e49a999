package com.fenvetra.ee.util.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection helpers shared by the agent's boot and kernel code.
 */
public final class ReflectionUtilityCommon {

    private ReflectionUtilityCommon() {
    }

    public static String getName(Class<?> clazz) {
        // A null class gives "null" rather than throwing, for use in messages.
        return clazz == null ? "null" : clazz.getName();
    }

    /**
     * The class name of {@code invokedObject}, or {@code className} when there is no object (a
     * static method).
     */
    public static String getClassFullName(Object invokedObject, String className) {
        return invokedObject != null ? invokedObject.getClass().getName() : className;
    }

    public static ClassLoader getClassLoader(Class<?> clazz) {
        // Null for classes of the bootstrap loader; a null class throws.
        return clazz.getClassLoader();
    }

    public static ClassLoader getClassLoader(Object obj) {
        return obj.getClass().getClassLoader();
    }

    /**
     * An implementation of {@code iface} (an interface) whose methods do nothing and return null,
     * false or zero; equals, hashCode and toString behave as for a plain object.
     */
    public static Object createEmptyProxyClass(ClassLoader classLoader, Class<?> iface) {
        return Proxy.newProxyInstance(classLoader, new Class<?>[]{iface}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Identity equality and hash, so two empty proxies are never equal and each can
                // serve as its own map key.
                if (name.equals("equals") && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if (name.equals("hashCode") && (args == null || args.length == 0)) {
                    return System.identityHashCode(proxy);
                }
                if (name.equals("toString") && (args == null || args.length == 0)) {
                    return "Empty " + iface.getName();
                }
                // Every other method, default methods of the interface included, returns the zero
                // value of its return type.
                return defaultValue(method.getReturnType());
            }
        });
    }

    static Object defaultValue(Class<?> type) {
        // Primitive results must be boxed zeros of the exact wrapper type. Returning null, or the
        // wrong wrapper, from a proxy method with a primitive result fails when that method is
        // called.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        // Only double is left at this point.
        return 0d;
    }
}
