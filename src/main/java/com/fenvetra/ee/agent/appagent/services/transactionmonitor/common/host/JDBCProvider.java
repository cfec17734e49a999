/*
 * Lists database vendors, each with a display name and the connection class names that identify
 * its driver; several SQL Server entries share one display name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

public enum JDBCProvider {
    ORACLE("Oracle DB", "oracle.jdbc.driver.LogicalConnection", "oracle.jdbc.driver.PhysicalConnection"),
    MYSQL("MySQL DB", "com.mysql.jdbc.Connection", "com.mysql.jdbc.ConnectionImpl"),
    DB2("IBM DB2 DB", "com.ibm.db2.jcc.DB2Connection"),
    DERBY("Apache Derby", "org.apache.derby.impl.jdbc.EmbedConnection"),
    SQL_SERVER("MS SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerConnection"),
    JNET_SQL_SERVER("MS SQL Server", "com.jnetdirect.jsql.JSQLConnection"),
    JTDS_SQL_SERVER("MS SQL Server", "net.sourceforge.jtds.jdbc.ConnectionJDBC2"),
    /**
     * The three class names sit in one comma-separated string, so this constant's array has a
     * single element, not three.
     */
    SYBASE("Sybase DB", "com.sybase.jdbc2.jdbc.SybConnection, com.sybase.jdbc3.jdbc.SybConnection, com.sybase.jdbc4.jdbc.SybConnection"),
    POINTBASE("Pointbase DB", "com.pointbase.net.netJDBCConnection"),
    POSTGRES("PostgreSQL", "org.postgresql.jdbc2.AbstractJdbc2Connection"),
    ADVANTAGE("Advantage DB", "com.extendedsystems.jdbc.advantage.ADSConnection"),
    INFORMIX("Informix DB", "com.informix.jdbc.IfxSqliConnect"),
	/**
	 * As with SYBASE, both names are in one string and form a one-element array.
	 */
	MARIADB("Maria DB", "org.mariadb.jdbc.MariaDbConnection, org.mariadb.jdbc.Connection"),
    OTHER("Database", "");

    private String vendor;
    private String[] connectionClass;

    JDBCProvider(String vendor, String... connectionClass) {
        this.vendor = vendor;
        this.connectionClass = connectionClass;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * Returns the stored array, not a copy, so a write into it changes the constant for every
     * caller.
     */
    public String[] getConnectionClassName() {
        return connectionClass;
    }
}
