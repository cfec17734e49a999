package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Resolves a database exit call to its backend from the connection's JDBC URL: host, port,
 * database, vendor, version and the URL itself are the identifying properties, and the backend is
 * displayed as "database-vendor-host-version" with the parts that are known.
 */
public class JDBCHostResolver extends AFastBackendResolver {

    /**
     * One shared, stateless instance; the statement interceptor returns it for every call.
     */
    private static final JDBCHostResolver INSTANCE = new JDBCHostResolver();

    public static final String DELIMITER = "-";

    protected JDBCHostResolver() {
        super();
    }

    public static JDBCHostResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // Exit calls whose connections have the same URL share a key. A call that is not a JDBC
        // call gets null.
        return exitCall instanceof JDBCCurrentExitCall ? ((JDBCCurrentExitCall) exitCall).getURL() : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        // The array length comes from the default JDBC config. The matched config, when there is
        // one, is used instead of the default.
        return constructIdentifyingPropertiesMap(
                new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG().getNamingOptions().length],
                exitCall.getMatchedConfig() != null ? exitCall.getMatchedConfig()
                        : AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG(),
                exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        if (!(exitCall instanceof JDBCCurrentExitCall)) {
            return null;
        }
        return getRuntimeValueHelper(bio, (JDBCCurrentExitCall) exitCall, invokedObject);
    }

    /**
     * The value of one identity option (HOST, PORT, DATABASE, VENDOR, VERSION or URL) of the call.
     */
    public String getRuntimeValueHelper(BackendIdentityHelper.AgentBackendIdentityOption bio, JDBCCurrentExitCall exitCall,
                                        Object invokedObject) {
        // Names are compared exactly, so any other name, or another spelling, gives null. VERSION
        // is always null, because getVersion returns null.
        String name = bio.getName();
        if ("HOST".equals(name)) {
            return exitCall.getHost();
        } else if ("PORT".equals(name)) {
            return exitCall.getPort();
        } else if ("DATABASE".equals(name)) {
            return exitCall.getDatabase();
        } else if ("VENDOR".equals(name)) {
            return exitCall.getVendor();
        } else if ("VERSION".equals(name)) {
            return exitCall.getVersion();
        } else if ("URL".equals(name)) {
            return exitCall.getURL();
        }
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        if (exitCall instanceof JDBCCurrentExitCall) {
            JDBCCurrentExitCall jdbcCall = (JDBCCurrentExitCall) exitCall;
            // Version is always null here, so at most three parts show, e.g. "shop-MYSQL-db1".
            return getDisplayName(jdbcCall.getDatabase(), jdbcCall.getVendor(), jdbcCall.getHost(), jdbcCall.getVersion());
        }
        return super.generateDisplayName(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                exitCall, identifyingProperties, metaData);
    }

    /**
     * "database-vendor-host-version" from the parts that are not empty, e.g. "shop-MYSQL-db1".
     */
    public String getDisplayName(String schema, String vendor, String host, String majorVersion) {
        StringBuilder sb = new StringBuilder();
        // The order is fixed. Null and empty parts are skipped, so no delimiter ever leads or
        // doubles, e.g. (null, "H2", null, null) gives "H2".
        for (String part : new String[]{schema, vendor, host, majorVersion}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(getUserFriendlyBackendNameDelimiter());
            }
            sb.append(part);
        }
        return sb.toString();
    }

    @Override
    public String getUserFriendlyBackendNameDelimiter() {
        return DELIMITER;
    }

    /**
     * Reads vendor, host, port and database from a JDBC URL such as
     * "jdbc:mysql://db1:3306/shop?x=y", "jdbc:oracle:thin:@db1:1521:ORCL",
     * "jdbc:oracle:thin:@//db1:1521/svc", "jdbc:sqlserver://db1:1433;databaseName=shop" or
     * "jdbc:h2:mem:test". Parts that the URL does not give are null.
     */
    public static JDBCURLInfo parseURL(String url) {
        JDBCURLInfo info = new JDBCURLInfo();
        // The prefix is matched case-insensitively. Any other string gives all parts null.
        if (url == null || !url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return info;
        }
        String rest = url.substring(5);
        int colon = rest.indexOf(':');
        if (colon < 0) {
            return info;
        }
        // The vendor is the text up to the next colon, upper-cased: "jdbc:oracle:thin:@..." gives
        // "ORACLE".
        info.vendor = rest.substring(0, colon).toUpperCase();
        rest = rest.substring(colon + 1);
        int at = rest.indexOf('@');
        int authorityStart = rest.indexOf("//");
        if (at >= 0 && (authorityStart < 0 || at < authorityStart)) {
            // Oracle: thin:@host:port:SID or thin:@//host:port/service
            String target = rest.substring(at + 1);
            if (target.startsWith("//")) {
                target = target.substring(2);
            }
            // Descriptor form "(DESCRIPTION=...(HOST=db1)(PORT=1521)...(SERVICE_NAME=svc))": the
            // first HOST= and PORT= are taken, and SERVICE_NAME wins over SID.
            if (target.startsWith("(")) {
                info.host = extract(target, "HOST=");
                info.port = extract(target, "PORT=");
                info.database = extract(target, "SERVICE_NAME=");
                if (info.database == null) {
                    info.database = extract(target, "SID=");
                }
                return info;
            }
            // "db1:1521:ORCL" and "db1:1521/svc" both split into host, port and database. A part
            // that is missing or blank is null.
            String[] parts = target.split("[:/]");
            info.host = parts.length > 0 ? emptyToNull(parts[0]) : null;
            info.port = parts.length > 1 ? emptyToNull(parts[1]) : null;
            info.database = parts.length > 2 ? emptyToNull(parts[2]) : null;
            return info;
        }
        int slashes = rest.indexOf("//");
        if (slashes < 0) {
            // e.g. h2:mem:test or derby:shop
            int last = rest.lastIndexOf(':');
            info.database = emptyToNull(cutParameters(last >= 0 ? rest.substring(last + 1) : rest));
            return info;
        }
        String authorityAndPath = rest.substring(slashes + 2);
        // The authority ends at the first '/', ';' or '?'.
        int end = firstIndexOf(authorityAndPath, "/;?");
        String authority = end < 0 ? authorityAndPath : authorityAndPath.substring(0, end);
        // Only the first of several hosts is kept: "db1:3306,db2:3306" gives host db1, port 3306.
        int comma = authority.indexOf(',');
        if (comma >= 0) {
            authority = authority.substring(0, comma);
        }
        int userInfo = authority.lastIndexOf('@');
        if (userInfo >= 0) {
            authority = authority.substring(userInfo + 1);
        }
        // For "[::1]:5432" the last colon is after ']', so the host is "[::1]" and the port is
        // 5432. For "[::1]" alone the last colon is inside the brackets, so the whole text is the
        // host.
        int portSep = authority.lastIndexOf(':');
        if (portSep >= 0 && authority.indexOf(']') < portSep) {
            info.host = emptyToNull(authority.substring(0, portSep));
            info.port = emptyToNull(authority.substring(portSep + 1));
        } else {
            info.host = emptyToNull(authority);
        }
        // "/shop?x=y" gives "shop". Otherwise ";databaseName=shop" is read from the parameters,
        // with databaseName= winning over database=.
        if (end >= 0 && authorityAndPath.charAt(end) == '/') {
            info.database = emptyToNull(cutParameters(authorityAndPath.substring(end + 1)));
        } else if (end >= 0) {
            String params = authorityAndPath.substring(end);
            String db = extract(params, "databaseName=");
            info.database = db != null ? db : extract(params, "database=");
        }
        return info;
    }

    private static int firstIndexOf(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String cutParameters(String s) {
        int end = firstIndexOf(s, ";?");
        return end < 0 ? s : s.substring(0, end);
    }

    private static String extract(String s, String key) {
        // The key is matched case-insensitively and only its first occurrence counts. The value
        // ends at ')', ';' or '&' and is trimmed.
        int i = s.toUpperCase().indexOf(key.toUpperCase());
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = firstIndexOf(s.substring(start), ");&");
        return emptyToNull(end < 0 ? s.substring(start) : s.substring(start, start + end));
    }

    private static String emptyToNull(String s) {
        // A blank part counts as absent. Any other part is trimmed.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /**
     * What a JDBC URL tells about its database.
     */
    public static class JDBCURLInfo {
        private String vendor;
        private String host;
        private String port;
        private String database;

        public String getVendor() {
            return vendor;
        }

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

        public String getDatabase() {
            return database;
        }
    }
}
