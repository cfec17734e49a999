/*
 * Static helpers that turn intercepted Vert.x SQL client calls into exit-call data.
 * generateExitCall reads vendor, version, host, port and database from the connection object
 * through reflective getter chains and builds a VertxDBExitCall. populateExitCallDetails pulls the
 * SQL text out of a command argument, normalizes it, and fills a snapshot's detail string and
 * properties. A null getter result becomes an empty string, and a query that cannot be read
 * becomes a fixed placeholder text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSQLData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLNormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;

public class VertxDBReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxDBReflector");

    /**
     * Exists only for injection; every method in the class is static.
     */
    @Inject
    public VertxDBReflector() {
    }

    public static Object getPayloadForQuery(Object[] paramValues) {
        if (paramValues != null && paramValues.length >= 1) {
            return paramValues[0];
        }

        return null;
    }

    public static VertxDBExitCall generateExitCall(Object invokedObject, IBTContext btContext, AFastTransactionExitPointInterceptor interceptor) {
        // A null connection produces no exit call at all rather than one with empty fields.
        if (invokedObject == null) {
            return null;
        }
        String version = extractVersion(invokedObject);
        String vendor = getMetaDataValues(invokedObject, "productName()");

        // Each key is a chain of no-argument calls resolved in order on the connection object.
        String host = getFieldFromConnection(invokedObject, "server().host()");
        String port = getFieldFromConnection(invokedObject, "server().port()");
        String database = getFieldFromConnection(invokedObject, "database()");

        return new VertxDBExitCall(btContext, interceptor, vendor, version, host, port, database);
    }

    /**
     * Extracts the db vendor's version from the object.
     */
    private static String extractVersion(Object connectionObject) {
        String majorVersion = getMetaDataValues(connectionObject, "majorVersion()");
        String minorVersion = getMetaDataValues(connectionObject, "minorVersion()");
        // Example: major 5 and minor 7 give 5.7; when both lookups give empty strings the version
        // is just a dot.
        return majorVersion + "." + minorVersion;
    }

    private static String getMetaDataValues(Object connection, String key) {
        // Example: key productName() becomes the chain getDatabaseMetaData().productName().
        return getFieldFromConnection(connection, "getDatabaseMetaData()" + "." + key);
    }

    private static String getFieldFromConnection(Object connection, String key) {
        // String.valueOf turns a null getter result into the text null, which the next check maps
        // to an empty string.
        String value = String.valueOf((Object) ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, key));
        if (value == "null") {
            return "";
        }
        return value;
    }


    public static void populateExitCallDetails(SnapshotExitCall exitCallDetail, Object[] paramValues, JDBCConfiguration jdbcConfiguration) {

        // The placeholder text from getRawSQL is also normalized and shown when no SQL could be
        // found.
        String rawSQL = getRawSQL(paramValues);
        RawSQLData rawSQLData = new RawSQLData(rawSQL, null, 0);
        SQLNormalizer.NormalizedQuery normalizedQuery = SQLNormalizer.getNormalizedQuery(rawSQLData);
        // With bind-variable capture on the raw SQL is shown, otherwise the normalized form; the
        // properties are always the query category plus a fixed Statement Type of Query.
        exitCallDetail.setDetailString(jdbcConfiguration.areBindVariablesCaptured() ? rawSQL : normalizedQuery.getNormalizedQuery());
        exitCallDetail.setProperties(new NameValuePair[]{new NameValuePair("Query Type", normalizedQuery.getQueryCategory()),
                new NameValuePair("Statement Type", "Query")});
    }

    private static String getRawSQL(Object[] paramValues) {
        // Fewer than two arguments skips reflection and returns the placeholder.
        if (paramValues == null || paramValues.length < 2) {
            return "Vertx DB Exit Call";
        }
        // The second argument is tried first and the first argument second; a command counts only
        // if its class name is in COMMAND_CLASSES_WITH_SQL.
        Object queryCommand = paramValues[1];
        try {
            String commandClass = ReflectionUtility.getClassName(queryCommand);
            if (!VertxDBConstants.COMMAND_CLASSES_WITH_SQL.contains(commandClass)) {
                // try the first param
                queryCommand = paramValues[0];
                commandClass = ReflectionUtility.getClassName(queryCommand);
                if (!VertxDBConstants.COMMAND_CLASSES_WITH_SQL.contains(commandClass)) {
                    return "Vertx DB Exit Call";
                }
            }
            // The sql getter's result is cast to String; a failing cast is caught below and gives
            // the placeholder.
            return (String) ReflectionUtility.invokeSimpleGetter(queryCommand, "sql");
        } catch (Exception e) {
            // The exception itself is not logged, only a fixed info message.
            logger.info("Failed to fetch query for Vertx DB client, returning default value ");
            return "Vertx DB Exit Call";
        }
    }
}
