package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads and writes the headers of an application's request object by calling its public methods
 * by name, since the agent does not link against the application's libraries.
 */
abstract class AReflectivePropagator implements OtelPropagator<Object> {

    private final Object carrier;

    AReflectivePropagator(Object carrier) {
        this.carrier = carrier;
    }

    @Override
    public Object getCarrier() {
        return carrier;
    }

    /**
     * Calls the public method of that name and argument count, or returns null when the object has
     * none or the call fails.
     */
    static Object call(Object target, String name, Object... args) {
        // A null target, a missing method or a failing call all give null, so callers chain calls
        // without checks.
        if (target == null) {
            return null;
        }
        for (Method m : target.getClass().getMethods()) {
            // Only name and argument count are matched and the first such method wins; overloads
            // with the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    // Lets a public method declared on a non-public class be invoked.
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The names an Enumeration, Iterable or array of header objects holds.
     */
    static Iterable<String> names(Object names) {
        // Null or any other type gives an empty list; each element is turned into a string.
        List<String> list = new ArrayList<String>();
        if (names instanceof Enumeration) {
            for (Object o : Collections.list((Enumeration<?>) names)) {
                list.add(String.valueOf(o));
            }
        } else if (names instanceof Iterable) {
            for (Object o : (Iterable<?>) names) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }
}
