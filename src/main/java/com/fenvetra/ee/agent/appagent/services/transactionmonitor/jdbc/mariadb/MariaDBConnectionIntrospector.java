package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.mariadb;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Provides static helper methods to read the basic configuration of MariaDB Connections and cluster connections.
 */
public class MariaDBConnectionIntrospector {

	/**
	 * Returns true if the connection provided is a MariaDB Connection. Returns false otherwise.
	 * @param logger logger to use
	 * @param connection connection to check
	 * @return true if the connection provided is a MariaDB Connection. Returns false otherwise.
	 * This method is Connection version agnostic.  Looks up the connection class name using reflection
	 * and compares it against two known MariaDB Connection classes.
	 */
	public static boolean isMariaDBConnection(final IADLogger logger, final Object connection) {
		// The null check must come before getConnectionClassName, which dereferences the
		// connection.
		if (connection == null) {
			logger.debug("connection is null!");
			return false;
		}
		final String connectionClassName = getConnectionClassName(connection);
		// Matching is by exact class name, so subclasses and wrapper or proxy connections are not
		// recognised.
		if (!MariaDBConstants.CONNECTION_CLASS_1.equals(connectionClassName) &&
				!MariaDBConstants.CONNECTION_CLASS_2.equals(connectionClassName)) {
			logger.debugParams("Connection class not of expected type - {}", new Object[] {connectionClassName});
			return false;
		}
		
		return true;
	}
		
	/**
	 * Checks to see if the connectionUrl is of MariaDB cluster format.  Returns true if it's a known cluster connection.
	 * Otherwise returns false.
	 * @param logger logger to use
	 * @param connection connection used
	 * @param connectionUrl url used to connect to the database
	 * @return true if the connectionUrl is MariaDB Cluster format or false if otherwise.
	 */
	public static boolean isMariaDBClusterConnectionString(final IADLogger logger, final Object connection, final String connectionUrl) {
		// A cluster URL counts only when the connection is itself a MariaDB connection.
		if (!isMariaDBConnection(logger, connection)) {
			return false;
		}
		
		if (connectionUrl == null) {
			logger.debugParams("url is null for connection {}", new Object[] {connection});
			return false;
		}
		
		// A plain substring test, so the prefix may sit anywhere in the URL.
		if (!connectionUrl.contains(MariaDBConstants.MARIADB_CLUSTER_URL_HOST_DESCRIPTION_PREFIX)) {
			logger.debug("Connection string not of MariaDB cluster format");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the host from the connection.  Returns <unknown-host> if not found
	 * @param connection connection to use
	 * @return the host
	 */
	public static String getHost(final IADLogger logger, final Object connection) {
		String host = null;
		try {
			// The 3.x client (CONNECTION_CLASS_2) exposes the host through a getter chain, while
			// 2.x has a direct getter.
			if (isMariaDBClientVersionAbove3(connection)) {
				host = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, MariaDBConstants.HOST_GETTER_CHAIN);
			} else {
				host = (String) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.HOST_GETTER);
			}
		} catch (ReflectionException e) {
			logger.debug("Failed to obtain host from connection object");
			// Callers get a placeholder rather than null on failure, although a getter that
			// succeeds may still return null.
			host = MariaDBConstants.UNKNOWN_HOST;
		}
		
		return host;
	}

	
	
	/**
	 * Returns the port from the connection.  Returns <unknown-port> if not found
	 * @param connection connection to use
	 * @return the port
	 */
	public static String getPort(final IADLogger logger, final Object connection) {
		Integer port = null;
		try {
			if (isMariaDBClientVersionAbove3(connection)) {
				port = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, MariaDBConstants.PORT_GETTER_CHAIN);
			} else {
				port = (Integer) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.PORT_GETTER);
			}
		} catch (ReflectionException e) {
			logger.debug("Failed to obtain port from connection object");
			// If the getter returns null, String.valueOf yields "null" rather than UNKNOWN_PORT.
			return MariaDBConstants.UNKNOWN_PORT;
		}
		
		return String.valueOf(port);
	}
	
	/**
	 * Returns the database name from the connection. Returns null if not found.
	 * @param connection connection to use
	 */	
	public static String getDatabaseName(final IADLogger logger, final Object connection) {
		String dbName = null;
		try {
			// The same getter is used for both client versions; on failure the method returns
			// null.
			dbName = (String) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.DATABASE_GETTER);
		} catch (ReflectionException e) {
			logger.debug("Failed to obtain database name from connection object");
		}
		
		return dbName;
	}
	
	/**
	 * Returns true if we have a version of the MariaDB jdbc client that allows us to pull host and port using a getter chain.
	 * Returns false if otherwise.
	 * @return true if we have a version of the MariaDB jdbc client that allows us to pull host and port using a getter chain.
	 * Returns false if otherwise.
	 */
	private static boolean isMariaDBClientVersionAbove3(final Object connection) {
		// Throws NullPointerException for a null connection; callers do not check for null here.
		return getConnectionClassName(connection).equals(MariaDBConstants.CONNECTION_CLASS_2);
	}

	/**
	 * Returns the connection class name using reflection. Does not rely on imports or types because this code needs to be agnostic to whatever MariaDB
	 * Connection version is used.
	 * @return the connection class name using reflection.
	 */
	private static String getConnectionClassName(final Object connection)  {
		// The name is read through reflection so that no MariaDB class is imported.
		final String connectionClassName = ReflectionUtility.getClassName(connection.getClass());
		return connectionClassName;
	}
}
