package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.mariadb;

/**
 * Class names and getter paths used to read MariaDB connections through reflection, with no
 * compile-time dependency.
 */
public class MariaDBConstants {
	public static final String UNKNOWN_HOST = "<unknown-host>";
	
	public static final String UNKNOWN_PORT = "<unknown-port>";
	
	/**
	 * Not read by the introspector here; getPort reports UNKNOWN_PORT on failure instead of this
	 * default.
	 */
	public static final int MARIADB_DEFAULT_PORT = 3306;
	
	public static final String CONNECTION_CLASS_1 = "org.mariadb.jdbc.MariaDbConnection";
	
	/**
	 * Its presence marks the 3.x client, which needs the *_CHAIN getters below.
	 */
	public static final String CONNECTION_CLASS_2 = "org.mariadb.jdbc.Connection";

	/**
	 * Only used for MariaDB client 2.x.  Assumes that the getter exists off the connection, and it returns either a string of the db hostname or an Ip Address.
	 */
	public static final String HOST_GETTER = "getHostname";
	
	
	/**
	 * Only use for MariaDB client 3.x.  To get the host use: connection.client.getHostAddress().host
	 */
	public static final String HOST_GETTER_CHAIN = "client.getHostAddress().host";
	
	/**
	 * Only use for MariaDB client 2.x.  To get the port use: connection.getPort()
	 */
	public static final String PORT_GETTER = "getPort";
	
	/**
	 * Only use for MariaDB client 3.x.  To get the port use: connection.client.getHostAddress().port
	 */
	public static final String PORT_GETTER_CHAIN = "client.getHostAddress().port";
	
	/**
	 * To get the db name, this getter should exist off the connections for both versions.
	 */
	public static final String DATABASE_GETTER = "getDatabase";
	
	/**
	 * Common string between MariaDB clients for cluster urls.
	 */
	public static final String MARIADB_CLUSTER_URL_HOST_DESCRIPTION_PREFIX = "address=(host=";
}
