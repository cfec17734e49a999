package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.cache.LRUCache;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that writes a request GUID into, and clears it from, an Oracle connection's end-to-end
 * metrics through reflection, so no Oracle driver class is needed at compile time.
 */
public class DBCamIntegrationHelper
{
    private static final IADLogger logger = ADLoggerFactory
	    .getLogger("com.fenvetra.tm.jdbc.DBCamIntegrationHelper");

    /** Constants for working with Oracle-specific classes via reflection */
    private static final String ORACLE_SET_METHOD = "setEndToEndMetrics";
    
    /**
     * Parameter types must match the driver's setEndToEndMetrics(String[], short) exactly, or the
     * reflective lookup fails.
     */
    private static final Class[] ORACLE_SET_PARAM_TYPES = new Class[] {String[].class, short.class};
    
    
    /**
     * Index of the CLIENTID metric in the Oracle end-to-end metrics array.
     * Configurable through {@link #setOracleClientidIndex(int)}.
     */
    private static volatile int ORACLE_CLIENTID_INDEX = 1;

    /** Size of the end-to-end metrics array */
    private static final int ORACLE_ARRAY_SIZE = 4;

    /** Maximum length of the metric string */
    private static final int MAX_STRING_LENGTH = 64;

    /** Counts the errors that occurred in this integration. */
    private static final AtomicInteger errorSafeguard = new AtomicInteger(0);

    /** The maximum number of exceptions to report. Otherwise exceeded exceptions will not be reported. */
    private static final int THRESHOLD = 30;
    
    /** Cache for storing schema names. Used to prevent querying the db every time we need the schema */
    private static final Map<String, String> SCHEMA_CACHE = new LRUCache<String, String> (100 /* max number of elements */);
    
    /** Represents a "not found" schema */
    private static final String SENTINEL_NOT_FOUND = "schema_not_found_abort";
    
    /**
     * Query which gets the current instance name, used as the schema. 'dual' is Oracle's
     *  single row, single column table.
     */
    private static final String SCHEMA_QUERY = "select sys_context('userenv','instance_name') from dual";

    /** The schema key */
    private static final String SCHEMA_KEY = "SCHEMA";
    
    
    /**
     * Built eagerly, so EMPTY_E2E_METRIC_ARRAY captures the CLIENTID index in effect at class
     * load.
     */
    private static final DBCamIntegrationHelper _instance = new DBCamIntegrationHelper();
    
    private final Object[] EMPTY_E2E_METRIC_ARRAY;
    
    /**
     * @return a singleton instance of this class to be used for integration with Oracle's 'DBCam' feature
     */
    public static DBCamIntegrationHelper getInstance () {
    	return _instance;
    }
    
    public DBCamIntegrationHelper()
    {
	    // Every slot, including the CLIENTID slot, is null; passing this array clears whatever
	    // metrics were set before.
	    final String[] endToEndMetricsArray = new String[ORACLE_ARRAY_SIZE];
	    endToEndMetricsArray[ORACLE_CLIENTID_INDEX] = null;
	    this.EMPTY_E2E_METRIC_ARRAY = new Object[] { endToEndMetricsArray, (short) 0 };
    }
    
    

    /**
     * Clears the end-to-end metrics of the given connection, removing the GUID.
     * Failure will result in no action.
     * 
     * WARNING: This method is only valid for Oracle 11g and above JDBC driver.
     * 
     * @param connectionObject
     */
    public void removeGUIDFromOracleConnectionProps(Object connectionObject)
    {
	// Reflection failures are swallowed so a missing or older driver method never disturbs the
	// application's JDBC call.
	try
	{
	    ReflectionUtility.invokeMethod(connectionObject, ORACLE_SET_METHOD,
		    ORACLE_SET_PARAM_TYPES, EMPTY_E2E_METRIC_ARRAY);
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully removed GUID from connection");
		}
	} catch (ReflectionException re) {
		// Cached failures are skipped; only fresh ones count toward THRESHOLD, so at most 29
		// errors are logged.
		if (!re.isCached()) {
			int count = errorSafeguard.incrementAndGet();
			if (count < THRESHOLD) {
				logger.error("An exception occurred in DBCam integration", re);
			}
		}
	}
    }

    /**
     * If the param connectionObject is an {@link oracle.jdbc.OracleConnection}
     * then the GUID value and business transaction information will be set in
     * the 'CLIENTID' metric. Failure will result in the connection's properties
     * not being modified.
     * 
     * WARNING: This method is only valid for Oracle 11g and above JDBC driver.
     * 
     * @param connectionObject
     *            the connection to use
     * @param txContext
     *            the transaction that is currently running
     * @return true if the setting was successful, false otherwise
     */
    public boolean addGUIDToOracleConnectionProps(Object connectionObject,
	    ICurrentTransactionContext txContext)
    {
	try
	{
		// After THRESHOLD counted errors, the add path stops trying altogether, while remove keeps
		// attempting.
		if (errorSafeguard.get() >= THRESHOLD) {
			return false;
		}
		AgentBusinessTransaction btInfo = txContext.getTransaction();
		// Unregistered transactions have no ID to send, so the connection is left unchanged.
		if (btInfo == null || !btInfo.isRegistered()) {
			return false;    	
		}
		
		// Format: <request guid>:<application id>;<business transaction id>
		final String requestGuid = txContext.getRequestGuidOrNull();
		if (requestGuid == null) {
			return false;
		}
		final StringBuilder sb = new StringBuilder(requestGuid);
		sb.append(':');
		sb.append(TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getApplicationID());
		sb.append(';');
		sb.append(BTStringConverter.convertBT(btInfo, BTStringConverter.ConversionType.ID));
		String dbMetrics = sb.toString();

		// Keep the metric string within the length limit
		if (dbMetrics.length() > MAX_STRING_LENGTH) {
			// This cuts to 63 characters, not 64: a 70-character string becomes 63, while one of
			// exactly 64 stays as it is.
			dbMetrics = dbMetrics.substring(0, 63);
		}
		
		// A fresh array is built on each call because the metrics array is handed to the driver.
		final String[] metrics = new String[ORACLE_ARRAY_SIZE];

		metrics[ORACLE_CLIENTID_INDEX] = dbMetrics;
		
		Object[] endToEndMetricsArray = new Object[] { metrics, (short) 0 };
	
		ReflectionUtility.invokeMethod(connectionObject, ORACLE_SET_METHOD,
			ORACLE_SET_PARAM_TYPES, endToEndMetricsArray);
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully added " + dbMetrics + " to connection properties.");
		}
		return true;
	} catch (ReflectionException re) {
		if (!re.isCached()) {
			int count = errorSafeguard.incrementAndGet();
			if (count < THRESHOLD) {
				logger.error("An exception occurred in DBCam integration", re);
			}
		}
	}
	return false;
    }
    
    /**
     * This method appends a {@link NameValuePair} indicating the schema.
     * 
     * @param existingNameValuePairs the preexisting name value pairs to append to
     * @param connectionObject the DB's {@link Connection}
     * @return the name value pairs including our new value
     */
	static NameValuePair[] getNameValuePairsForSnapshot(NameValuePair[] existingNameValuePairs, Object connectionObject) {
    	NameValuePair[] updatedNameValuePairs = existingNameValuePairs;
    	try {
			// A non-Connection object throws ClassCastException here, which the SQLException
			// handler does not catch.
			final Connection sqlConn = (Connection)connectionObject;
    		final String schema = DBCamIntegrationHelper.getSchema(sqlConn);
    		// Runs only after getSchema succeeds; on SQLException the caller's original array is
    		// returned unchanged. The schema value may be null.
    		updatedNameValuePairs = new NameValuePair[existingNameValuePairs.length+1];
    		System.arraycopy(existingNameValuePairs, 0, updatedNameValuePairs, 0, existingNameValuePairs.length);
    		updatedNameValuePairs[updatedNameValuePairs.length-1] = new NameValuePair(SCHEMA_KEY, schema);
    	} catch (SQLException sqle) {
    		// Unlike the reflective paths, this counts every error, and getAndIncrement logs while
    		// the earlier count is below 30.
    		if ((errorSafeguard.getAndIncrement() < 30)) {
        		logger.error("An exception occurred in DBCam integration", sqle);
    		}
    	}
    	return updatedNameValuePairs;
    }
    

    /**
     * Results are cached per connection URL in a bounded LRU map, so each URL normally triggers at
     * most one query until it is evicted.
     */
    private static String getSchema(Connection connectionObject) throws SQLException {
        // get the connection's URL
        final DatabaseMetaData metaData = connectionObject.getMetaData();
        final String url = metaData.getURL();
        
        // before querying the db, try to get from cache
        String schema = SCHEMA_CACHE.get(url);
        
        // The sentinel records an earlier empty result and avoids querying again for a URL that
        // has no schema.
        if (SENTINEL_NOT_FOUND.equals(schema)) {
        	return null;
        }
        
        if (schema == null) {
        	// not in cache. have to query db
        	schema = getSchemaFromQuery(connectionObject);
        	if (schema != null) {
        		SCHEMA_CACHE.put(url, schema);
        	} else {
        		/* 
        		 * if we get a null, then it indicates that we won't have a schema. We want to put something in the
        		 *  cache so that we don't continually try to query the db. So we put 
        		 *  a sentinel value so that the next time this code path is taken, we'll recognize the
        		 *  sentinel and just return null at the start of this method.
        		 */
        		SCHEMA_CACHE.put(url, SENTINEL_NOT_FOUND);
        	}
        }
    	
    	return schema;
    }
    
    /**
     * Return the current schema from the database, or NULL if one is not found.
     * @param connection connection to use
     * @return the current schema from the database, or NULL if one is not found.
     * @throws SQLException For SQL Exception querying db
     */
    private static String getSchemaFromQuery(final Connection connection) throws SQLException
    {
        String result = null;
        Statement s = null;
        ResultSet rs = null;
        try {
			// Statement and result set are closed in finally, so they are released even when the
			// query throws.
			s = connection.createStatement();
			rs = s.executeQuery(SCHEMA_QUERY);
			if (rs != null && rs.next()) {
			    result = rs.getString(1);
			}
		} finally {
	        if (s != null) {
	        	s.close();
	        }
	        if (rs != null) {
	        	rs.close();
	        }
		}

        return result;
    }

    /**
     * Sets oracle ClientId index to {@code oracleClientidIndex}
     * @param oracleClientidIndex
     */
    public static void setOracleClientidIndex(int oracleClientidIndex) {
    	logger.info("Changing Oracle ClientID Index to:"+oracleClientidIndex);
		// Only instances built after this call, and later add calls, use the new index; the
		// singleton's clearing array keeps the old one.
		DBCamIntegrationHelper.ORACLE_CLIENTID_INDEX = oracleClientidIndex;
	}

}
