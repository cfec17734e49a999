package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Finds the driver's own connection inside a pooled or wrapped connection by walking the
 * wrapper's fields down to a given depth ("max-depth-to-scan-for-connection", 3 by default). A
 * driver connection is an object that implements java.sql.Connection and whose class is not a
 * known pool's wrapper.
 */
public class DBConnectionInspector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DBConnectionInspector");
    private static final DBConnectionInspector INSTANCE = new DBConnectionInspector();

    /**
     * Default depth 3. Volatile so a value set by setMaxRecursionLevel is seen by threads already
     * scanning.
     */
    private volatile int maxRecursionLevel = 3;

    public static DBConnectionInspector getDbConnectionInspector() {
        return INSTANCE;
    }

    public void setMaxRecursionLevel(int maxRecursionLevel) {
        this.maxRecursionLevel = maxRecursionLevel;
    }

    public int getMaxRecursionLevel() {
        return maxRecursionLevel;
    }

    /**
     * The innermost connection reachable from the given one, or the given one when nothing else
     * is found.
     */
    public Object findPhysicalConnection(Object connection) {
        // Identity keys make a reference cycle end the scan, and wrappers that override equals are
        // never taken for one another.
        Object found = scan(connection, 0, new IdentityHashMap<Object, Boolean>());
        return found == null ? connection : found;
    }

    private Object scan(Object candidate, int level, Map<Object, Boolean> seen) {
        // The given connection is level 0. With the default of 3, objects up to three fields deep
        // can be returned, and deeper ones are never examined.
        if (candidate == null || seen.put(candidate, Boolean.TRUE) != null || level > maxRecursionLevel) {
            return null;
        }
        // level > 0 keeps the given connection from being returned as its own inner connection.
        if (level > 0 && isConnection(candidate) && !isWrapper(candidate)) {
            return candidate;
        }
        // getDeclaredFields lists only the fields of one class, so superclasses are walked too, up
        // to but not including Object.
        for (Class<?> c = candidate.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    // setAccessible or get may throw for some classes. The field is then skipped
                    // by the catch below.
                    field.setAccessible(true);
                    Object value = field.get(candidate);
                    // Only fields that hold a connection are followed.
                    if (value != null && isConnection(value)) {
                        Object inner = scan(value, level + 1, seen);
                        // The first inner connection found wins. getDeclaredFields has no defined
                        // order, so with two candidates either may be returned.
                        if (inner != null) {
                            return inner;
                        }
                    }
                } catch (Throwable t) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Cannot read field " + field.getName() + " of " + c.getName());
                    }
                }
            }
        }
        return null;
    }

    private static boolean isConnection(Object o) {
        // getInterfaces lists only the interfaces a class declares directly, so superclasses are
        // walked here and superinterfaces in implementsConnection.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (implementsConnection(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean implementsConnection(Class<?> i) {
        // Matching by name also finds java.sql.Connection when it was loaded by a different class
        // loader.
        if ("java.sql.Connection".equals(i.getName())) {
            return true;
        }
        for (Class<?> s : i.getInterfaces()) {
            if (implementsConnection(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWrapper(Object o) {
        String name = o.getClass().getName().toLowerCase();
        // A case-insensitive substring test on the class name. For example, "MyPooledConnection"
        // counts as a wrapper and is searched further.
        return name.contains("proxy") || name.contains("wrapper") || name.contains("pooled") || name.contains("handle");
    }
}
