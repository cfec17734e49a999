package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a JDBC driver's objects by reflection, so no driver classes are needed at compile time:
 * a statement's connection and a connection's URL (through its DatabaseMetaData).
 */
@Singleton
public class JDBCReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCReflector");

    @Inject
    public JDBCReflector() {
    }

    /**
     * The statement's connection (Statement.getConnection()), or null.
     */
    public Object getConnection(Object statement) {
        return invoke(statement, "getConnection");
    }

    /**
     * The connection's URL from its metadata (Connection.getMetaData().getURL()), or null.
     */
    public String getURL(Object connection) {
        // A failed or null getMetaData makes the next invoke return null, so this returns null
        // without throwing.
        Object metaData = invoke(connection, "getMetaData");
        Object url = invoke(metaData, "getURL");
        return url == null ? null : url.toString();
    }

    /**
     * Only public no-argument methods are found. A failure of any kind, including an exception
     * thrown by the driver, gives null and is logged at debug only.
     */
    private static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            // Needed when a public method is declared by a driver class that is not itself public;
            // without it, the call fails with IllegalAccessException.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to call " + methodName + " on " + target.getClass().getName(), t);
            }
            return null;
        }
    }
}
