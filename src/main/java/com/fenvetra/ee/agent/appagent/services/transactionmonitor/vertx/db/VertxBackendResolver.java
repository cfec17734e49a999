/*
 * Resolves the backend identity and display name for Vert.x SQL client calls, reporting them as
 * JDBC exit points. The per-property values, display-name format and delimiter are delegated to
 * the shared JDBCHostResolver. A single instance is created at class load and returned by
 * getInstance. Exit calls are cast to VertxDBExitCall to read vendor, database, host and version,
 * so passing another CurrentExitCall type ends in a ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCHostResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class VertxBackendResolver extends AFastBackendResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxBackendResolver");
    /**
     * Six nulls, returned by getInputArray; the same array instance goes to every caller, so a
     * write into it is seen by all later callers.
     */
    private static final String[] emptyStringArray = new String[]{null, null, null, null, null, null} ;
    private static final VertxBackendResolver _instance = new VertxBackendResolver();

    public static VertxBackendResolver getInstance() {
        return _instance;
    }
    private static JDBCHostResolver jdbcHostResolver = JDBCHostResolver.getInstance();

    private VertxBackendResolver() {
        super();
    }

    @Override
    public String getOldFashionedCacheKey(final CurrentExitCall exitCall, Object invokedObject) {

        // No legacy cache key is produced for Vert.x calls; null is returned for any input.
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
        // The array has one slot per naming option in the default Java JDBC config; filling the
        // map is left to the inherited constructIdentifyingPropertiesMap.
        Map<String, String> currIdentifyingProperties = constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG().getNamingOptions().length], exitCall.getMatchedConfig(), exitCall, invokedObject);
        return currIdentifyingProperties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object obj) {
        return getRuntimeValueForIdentifyingProperty(bio, exitCall, obj);
    }

    @Override
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        VertxDBExitCall vertxDBExitCall = (VertxDBExitCall) exitCall;
        // URL is the one option not looked up through JDBCHostResolver and always yields an empty
        // string; every other option goes to getRuntimeValueHelper with the Vert.x call.
        if (bio.getName().equals("URL")) {
            return "";
        }
        return jdbcHostResolver.getRuntimeValueHelper(bio, vertxDBExitCall, invokedObject);
    }

    @VisibleForTesting
    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
        VertxDBExitCall vertxDBExitCall = (VertxDBExitCall) exitCall;
        try {
            // Without identifying properties no display name is built; a warning is logged and
            // null returned.
            if (identifyingProperties == null) {
                logger.warn("Error obtaining Display name for Vertx DB Backend");
                return null;
            }
            String vendor = vertxDBExitCall.getVendor();
            String schema = vertxDBExitCall.getDatabase();
            String host = vertxDBExitCall.getHost();
            String majorVersion = vertxDBExitCall.getVersion();

            // The port is not part of the display name; only schema, vendor, host and version are
            // passed.
            String displayName = jdbcHostResolver.getDisplayName(schema, vendor, host, majorVersion);
            return displayName;
        } catch (Exception e) {
            logger.warn("Error obtaining Display name for Vertx DB Backend");
        }
        return null;
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return jdbcHostResolver.getUserFriendlyBackendNameDelimiter();
    }

    @Override
    public String[] getInputArray() {
        return emptyStringArray;
    }
}
