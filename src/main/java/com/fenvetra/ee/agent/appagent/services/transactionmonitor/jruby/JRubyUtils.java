package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

/**
 * Reads instance variables of JRuby objects by reflection (RubyBasicObject.getInstanceVariable),
 * so no JRuby classes are needed at compile time.
 */
public final class JRubyUtils {

    private JRubyUtils() {
    }

    /**
     * The Ruby object held in the instance variable (e.g. "@address"), or null.
     */
    public static Object instanceVar(Object rubyObject, String name) throws ReflectionException {
        if (rubyObject == null) {
            return null;
        }
        // getInstanceVariable is looked up with a single String parameter; an object without it
        // gives a ReflectionException.
        return ReflectionUtility.invokeMethod(rubyObject, "getInstanceVariable", Types.STRING_CLASS_ARRAY, new Object[]{name});
    }

    /**
     * The variable's value as text; null when it is unset or Ruby nil.
     */
    public static String instanceVarAsString(Object rubyObject, String name) throws ReflectionException {
        Object value = instanceVar(rubyObject, name);
        // Java null means the variable was never set. Ruby nil is an object of its own and needs
        // the separate check.
        if (value == null || isNil(value)) {
            return null;
        }
        return value.toString();
    }

    /**
     * The variable's value as an int; the default when it is unset, nil or not a number.
     */
    public static int instanceVarAsInteger(Object rubyObject, String name, int defaultValue) throws ReflectionException {
        String value = instanceVarAsString(rubyObject, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // " 8080" gives 8080, while "8080.5" or a value beyond int range gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Whether the variable holds a true value in Ruby's sense (anything but nil and false).
     */
    public static boolean instanceVarAsBoolean(Object rubyObject, String name) throws ReflectionException {
        Object value = instanceVar(rubyObject, name);
        if (value == null) {
            return false;
        }
        // This follows Ruby truthiness, so 0 and "" count as true. A non-Boolean result counts as
        // false.
        Object isTrue = ReflectionUtility.invokeMethod(value, "isTrue");
        return Boolean.TRUE.equals(isTrue);
    }

    private static boolean isNil(Object rubyObject) {
        try {
            return Boolean.TRUE.equals(ReflectionUtility.invokeMethod(rubyObject, "isNil"));
        } catch (ReflectionException e) {
            return false;
        }
    }
}
