/*
 * Holds the settings for monitoring one database server: connection target and credentials,
 * host-OS monitoring access, credential-vault lookups for the database and the host, Oracle SSL
 * keystores, custom metrics and events, and nested sub-configurations of the same type. The full
 * constructors and the copy constructor route subConfigs, JDBC properties, extra properties and
 * the property map through their setters. Those setters turn null into empty values, filter blank
 * JDBC properties and stamp each map property with this object's id, so setId must run before
 * setDbMonConfProperties. equals and hashCode cover nearly every field and recurse into
 * subConfigs, and toString masks or leaves out passwords.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.AScopedConfigObject;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude = true)
public class DBMonitorConfig extends AScopedConfigObject
{
    /**
     * Java serialization version identifier for this class; changing it makes previously
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Compared by reference in equals and printed by both toString and toShortString.
     */
    private DBServerType type;
    private String hostname;
    private boolean useWindowsAuth;
    private String username;
    /**
     * Included in equals and hashCode, so two configs that differ only in this password are
     * unequal, but toString never prints it.
     */
    private String password;
    /**
     * Plain int, so a config built with the no-argument constructor has port 0 until setPort is
     * called.
     */
    private int port;
    private boolean loggingEnabled;
    private boolean enabled;
    /**
     * Not normalized: it stays null unless set, and equals treats null and an empty array as
     * different, because Arrays.equals of an empty array against null returns false.
     */
    private String[] excludedSchemas;
    /**
     * After any constructor or setter this is a non-null array that holds only properties whose
     * key and value are both non-blank.
     */
    private CustomJdbcConnectionProperty[] jdbcConnectionProperties;
    private String databaseName;
    private String failoverPartner;
    private boolean connectAsSysdba;
    private boolean useServiceName;
    private String sid;
    private String customConnectionString;
    private boolean enterpriseDB;
    private boolean useSSL;
    private boolean enableOSMonitor;
    /**
     * Compared by reference in equals, like type.
     */
    private DBHostOS hostOS;
    private boolean useLocalWMI;
    private String hostDomain;
    private String hostUsername;
    /**
     * Left out of toString, but part of equals and hashCode.
     */
    private String hostPassword;
    private String dbInstanceIdentifier;
    private String region;
    private boolean certificateAuth;
    private boolean removeLiterals;
    /**
     * Independent of port and jmxPort; each of the three ints is compared and hashed on its own.
     */
    private int sshPort;
    private String agentName;

    //DB only CyberArk fields
    private boolean dbCyberArkEnabled;
    /**
     * The four dbCyberArk strings take effect together with dbCyberArkEnabled; all five take part
     * in equals, hashCode and toString.
     */
    private String dbCyberArkApplication;
    private String dbCyberArkSafe;
    private String dbCyberArkFolder;
    private String dbCyberArkObject;

    //Host only CyberArk fields
    private boolean hwCyberArkEnabled;
    /**
     * Host-side counterpart of the dbCyberArk group, gated by hwCyberArkEnabled, and compared and
     * hashed the same way.
     */
    private String hwCyberArkApplication;
    private String hwCyberArkSafe;
    private String hwCyberArkFolder;
    private String hwCyberArkObject;

    //Oracle SSL fields
    private boolean orapkiSslEnabled;
    private boolean orasslClientAuthEnabled;
    private String orasslTruststoreLoc;
    private String orasslTruststoreType;
    /**
     * toString replaces this value with four asterisks when it is set and prints null otherwise,
     * yet equals and hashCode use the real value.
     */
    private String orasslTruststorePassword;
    private String orasslKeystoreLoc;
    private String orasslKeystoreType;
    /**
     * Masked in toString the same way as the truststore password.
     */
    private String orasslKeystorePassword;

    /**Oracle LDAP fields*/
    private boolean ldapEnabled;
    
    /**
     * Stays null unless setCustomMetrics is called, and it is ignored by equals and hashCode;
     * toString prints it with Arrays.toString, which gives "null" when unset.
     */
    private CustomMetric[] customMetrics;
    /**
     * Like customMetrics, this is null until set and has no effect on equality or hash.
     */
    private DBCustomEvent[] dbCustomEvents;

    /**
     * Starts as an empty array, and setSubConfigs turns null into an empty array, so this field is
     * never null; its elements are full configs whose own equals, hashCode and toString are
     * invoked recursively.
     */
    private DBMonitorConfig[] subConfigs = new DBMonitorConfig[0];

    private int jmxPort;
    /**
     * Unlike the other arrays, the setter and constructors store this as given, so it can become
     * null; it is excluded from equals and hashCode.
     */
    private long[] backendIds = new long[0];

    /**
     * Starts empty, and setExtraProperties replaces null with an empty array.
     */
    private ExtraProperty[] extraProperties = new ExtraProperty[0];

    // DB Monitor Config Properties
    private Map<String, DBMonitorConfigProperty> dbMonConfProperties = new HashMap<String, DBMonitorConfigProperty>();

    /**
     * Leaves every scalar at its Java default and every string null, but guarantees empty rather
     * than null arrays for JDBC properties, sub configs, backend ids and extra properties.
     */
    public DBMonitorConfig()
    {
        // Assigned directly because an empty array has nothing to filter.
        this.jdbcConnectionProperties = new CustomJdbcConnectionProperty[0];
    }
    
    /**
     * Stores every argument as given except subConfigs, jdbcProps and extraProperties, which go
     * through their setters and are normalized. The property map keeps its initial empty HashMap
     * here. backendIds is stored without a null check, so passing null replaces the default empty
     * array with null.
     */
    public DBMonitorConfig(long id, String name, DBServerType type,
			String hostname, boolean useWindowsAuth, String username,
			String password, int port, boolean loggingEnabled,
			String[] excludedSchemas, boolean enabled, String databaseName,
			String failoverPartner, boolean connectAsSysdba,
			boolean useServiceName, String sid, String customConnectionString,
			boolean enterpriseDB, boolean useSSL, boolean enableOSMonitor,
			DBHostOS hostOS, boolean useLocalWMI, String hostDomain,
			String hostUsername, String hostPassword, boolean certificateAuth,
			boolean removeLiterals, int sshPort, String agentName,
			String dbInstanceIdentifier, String region, Date createdOn,
			Date modifiedOn, boolean dbCyberArkEnabled,
			String dbCyberArkApplication, String dbCyberArkSafe,
			String dbCyberArkFolder, String dbCyberArkObject,
			boolean hwCyberArkEnabled, String hwCyberArkApplication,
			String hwCyberArkSafe, String hwCyberArkFolder,
			String hwCyberArkObject, boolean orapkiSslEnabled,
			boolean orasslClientAuthEnabled, String orasslTruststoreLoc,
			String orasslTruststoreType, String orasslTruststorePassword,
			String orasslKeystoreLoc, String orasslKeystoreType,
			String orasslKeystorePassword, boolean ldapEnabled, DBMonitorConfig[] subConfigs,
			CustomJdbcConnectionProperty[] jdbcProps, 
			int jmxPort, long[] backendIds, ExtraProperty[] extraProperties) {

		// Id, name and timestamps live in AScopedConfigObject and are reached only through its
		// setters.
		this.setId(id);
		this.setName(name);
		this.setCreatedOn(createdOn);
		this.setModifiedOn(modifiedOn);
		this.type = type;
		this.hostname = hostname;
		this.useWindowsAuth = useWindowsAuth;
		this.username = username;
		this.password = password;
		this.port = port;
		this.loggingEnabled = loggingEnabled;
		this.enabled = enabled;
		this.databaseName = databaseName;
		this.failoverPartner = failoverPartner;
		this.connectAsSysdba = connectAsSysdba;
		this.useServiceName = useServiceName;
		this.sid = sid;
		this.customConnectionString = customConnectionString;
		this.enterpriseDB = enterpriseDB;
		this.useSSL = useSSL;
		this.enableOSMonitor = enableOSMonitor;
		this.hostOS = hostOS;
		this.useLocalWMI = useLocalWMI;
		this.hostDomain = hostDomain;
		this.hostUsername = hostUsername;
		this.hostPassword = hostPassword;
		this.certificateAuth = certificateAuth;
		this.removeLiterals = removeLiterals;
		this.sshPort = sshPort;
		this.agentName = agentName;
		this.dbInstanceIdentifier = dbInstanceIdentifier;
		this.region = region;
		this.dbCyberArkEnabled = dbCyberArkEnabled;
		this.dbCyberArkApplication = dbCyberArkApplication;
		this.dbCyberArkSafe = dbCyberArkSafe;
		this.dbCyberArkFolder = dbCyberArkFolder;
		this.dbCyberArkObject = dbCyberArkObject;
		this.hwCyberArkEnabled = hwCyberArkEnabled;
		this.hwCyberArkApplication = hwCyberArkApplication;
		this.hwCyberArkSafe = hwCyberArkSafe;
		this.hwCyberArkFolder = hwCyberArkFolder;
		this.hwCyberArkObject = hwCyberArkObject;
		this.orapkiSslEnabled = orapkiSslEnabled;
		this.orasslClientAuthEnabled = orasslClientAuthEnabled;
		this.orasslTruststoreLoc = orasslTruststoreLoc;
		this.orasslTruststoreType = orasslTruststoreType;
		this.orasslTruststorePassword = orasslTruststorePassword;
		this.orasslKeystoreLoc = orasslKeystoreLoc;
		this.orasslKeystoreType = orasslKeystoreType;
		this.orasslKeystorePassword = orasslKeystorePassword;
		this.excludedSchemas = excludedSchemas;
		this.ldapEnabled = ldapEnabled;
		// A null subConfigs argument becomes an empty array here, not null.
		this.setSubConfigs(subConfigs);
        // Blank entries in jdbcProps are dropped here. For example, passing three properties with
        // one blank key yields an array of two.
        this.setJdbcConnectionProperties(jdbcProps);
        this.jmxPort = jmxPort;
        // Overwrites the field's empty default, so null stays null.
        this.backendIds = backendIds;
        this.setExtraProperties(extraProperties);
	}
    
	/**
	 * Same as the constructor above, but it also installs a property map.
	 */
	public DBMonitorConfig(long id, String name, DBServerType type,
			String hostname, boolean useWindowsAuth, String username,
			String password, int port, boolean loggingEnabled,
			String[] excludedSchemas, boolean enabled, String databaseName,
			String failoverPartner, boolean connectAsSysdba,
			boolean useServiceName, String sid, String customConnectionString,
			boolean enterpriseDB, boolean useSSL, boolean enableOSMonitor,
			DBHostOS hostOS, boolean useLocalWMI, String hostDomain,
			String hostUsername, String hostPassword, boolean certificateAuth,
			boolean removeLiterals, int sshPort, String agentName,
			String dbInstanceIdentifier, String region, Date createdOn,
			Date modifiedOn, boolean dbCyberArkEnabled,
			String dbCyberArkApplication, String dbCyberArkSafe,
			String dbCyberArkFolder, String dbCyberArkObject,
			boolean hwCyberArkEnabled, String hwCyberArkApplication,
			String hwCyberArkSafe, String hwCyberArkFolder,
			String hwCyberArkObject, boolean orapkiSslEnabled,
			boolean orasslClientAuthEnabled, String orasslTruststoreLoc,
			String orasslTruststoreType, String orasslTruststorePassword,
			String orasslKeystoreLoc, String orasslKeystoreType,
			String orasslKeystorePassword, boolean ldapEnabled,
			DBMonitorConfig[] subConfigs,
			CustomJdbcConnectionProperty[] jdbcProps, int jmxPort,
			long[] backendIds, ExtraProperty[] extraProperties, Map<String, DBMonitorConfigProperty> dbMonConfProperties) {
		
		// Delegating first ensures the id is already set when the property map is stamped below.
		this(id, name, type, hostname, useWindowsAuth, username, password, port,
				loggingEnabled, excludedSchemas, enabled, databaseName, failoverPartner,
				connectAsSysdba, useServiceName, sid, customConnectionString, enterpriseDB,
				useSSL, enableOSMonitor, hostOS, useLocalWMI, hostDomain, hostUsername,
				hostPassword, certificateAuth, removeLiterals, sshPort, agentName,
				dbInstanceIdentifier, region, createdOn, modifiedOn, dbCyberArkEnabled,
				dbCyberArkApplication, dbCyberArkSafe, dbCyberArkFolder, dbCyberArkObject,
				hwCyberArkEnabled, hwCyberArkApplication, hwCyberArkSafe, hwCyberArkFolder,
				hwCyberArkObject, orapkiSslEnabled, orasslClientAuthEnabled, orasslTruststoreLoc,
				orasslTruststoreType, orasslTruststorePassword, orasslKeystoreLoc, orasslKeystoreType,
				orasslKeystorePassword, ldapEnabled, subConfigs,
				jdbcProps, jmxPort, backendIds, extraProperties);
		// Each property's config id is set to id, because the delegated constructor has already
		// called setId.
		this.setDbMonConfProperties(dbMonConfProperties);
	}
    
    /**
     * Builds a shallow copy. excludedSchemas, backendIds, subConfigs and extraProperties share the
     * source's arrays, and the JDBC property array is rebuilt by filtering but holds the same
     * elements. customMetrics and dbCustomEvents are not copied, so they are null in the new
     * instance. A null argument throws NullPointerException on the first getter call.
     */
    public DBMonitorConfig(DBMonitorConfig thatConfig) {
        // The id is copied first so that setDbMonConfProperties at the end stamps the copied
        // properties with the same id.
        this.setId(thatConfig.getId());
        this.setName(thatConfig.getName());
        this.setCreatedOn(thatConfig.getCreatedOn());
        this.setModifiedOn(thatConfig.getModifiedOn());
        this.type = thatConfig.type;
        this.hostname = thatConfig.hostname;
        this.useWindowsAuth = thatConfig.useWindowsAuth;
        this.username = thatConfig.username;
        this.password = thatConfig.password;
        this.port = thatConfig.port;
        this.loggingEnabled = thatConfig.loggingEnabled;
        this.enabled = thatConfig.enabled;
        this.databaseName = thatConfig.databaseName;
        this.failoverPartner = thatConfig.failoverPartner;
        this.connectAsSysdba = thatConfig.connectAsSysdba;
        this.useServiceName = thatConfig.useServiceName;
        this.sid = thatConfig.sid;
        this.customConnectionString = thatConfig.customConnectionString;
        this.enterpriseDB = thatConfig.enterpriseDB;
        this.useSSL = thatConfig.useSSL;
        this.enableOSMonitor = thatConfig.enableOSMonitor;
        this.hostOS = thatConfig.hostOS;
        this.useLocalWMI = thatConfig.useLocalWMI;
        this.hostDomain = thatConfig.hostDomain;
        this.hostUsername = thatConfig.hostUsername;
        this.hostPassword = thatConfig.hostPassword;
        this.certificateAuth = thatConfig.certificateAuth;
        this.removeLiterals = thatConfig.removeLiterals;
        this.sshPort = thatConfig.sshPort;
        this.agentName = thatConfig.agentName;
        this.dbInstanceIdentifier = thatConfig.dbInstanceIdentifier;
        this.region = thatConfig.region;
        this.dbCyberArkEnabled = thatConfig.dbCyberArkEnabled;
        this.dbCyberArkApplication = thatConfig.dbCyberArkApplication;
        this.dbCyberArkSafe = thatConfig.dbCyberArkSafe;
        this.dbCyberArkFolder = thatConfig.dbCyberArkFolder;
        this.dbCyberArkObject = thatConfig.dbCyberArkObject;
        this.hwCyberArkEnabled = thatConfig.hwCyberArkEnabled;
        this.hwCyberArkApplication = thatConfig.hwCyberArkApplication;
        this.hwCyberArkSafe = thatConfig.hwCyberArkSafe;
        this.hwCyberArkFolder = thatConfig.hwCyberArkFolder;
        this.hwCyberArkObject = thatConfig.hwCyberArkObject;
        this.orapkiSslEnabled = thatConfig.orapkiSslEnabled;
        this.orasslClientAuthEnabled = thatConfig.orasslClientAuthEnabled;
        this.orasslTruststoreLoc = thatConfig.orasslTruststoreLoc;
        this.orasslTruststoreType = thatConfig.orasslTruststoreType;
        this.orasslTruststorePassword = thatConfig.orasslTruststorePassword;
        this.orasslKeystoreLoc = thatConfig.orasslKeystoreLoc;
        this.orasslKeystoreType = thatConfig.orasslKeystoreType;
        this.orasslKeystorePassword = thatConfig.orasslKeystorePassword;
        // The array reference is shared, so changing its elements through either config changes
        // both.
        this.excludedSchemas = thatConfig.excludedSchemas;
        this.ldapEnabled = thatConfig.ldapEnabled;
        // The array is shared, not cloned; nested configs are the same instances as in the source.
        this.setSubConfigs(thatConfig.subConfigs);
        // Re-filtering a source array that has already been filtered keeps every element, so this
        // produces a new array with the same content.
        this.setJdbcConnectionProperties(thatConfig.jdbcConnectionProperties);
        this.jmxPort = thatConfig.jmxPort;
        this.backendIds = thatConfig.backendIds;
        this.setExtraProperties(thatConfig.extraProperties);
        // Builds a new map that holds the same property objects as the source, and each one gets
        // its config id set again from this copy's id, which matches the source's.
        this.setDbMonConfProperties(thatConfig.dbMonConfProperties);
    }

    public DBServerType getType() {
        return type;
    }

    public void setType(DBServerType type) {
        this.type = type;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean isUseWindowsAuth() {
        return useWindowsAuth;
    }

    public void setUseWindowsAuth(boolean useWindowsAuth) {
        this.useWindowsAuth = useWindowsAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getFailoverPartner() {
        return failoverPartner;
    }

    public void setFailoverPartner(String failoverPartner) {
        this.failoverPartner = failoverPartner;
    }

    public boolean isConnectAsSysdba() {
        return connectAsSysdba;
    }

    public void setConnectAsSysdba(boolean connectAsSysdba) {
        this.connectAsSysdba = connectAsSysdba;
    }

    public boolean isUseServiceName() {
        return useServiceName;
    }

    public void setUseServiceName(boolean useServiceName) {
        this.useServiceName = useServiceName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCustomConnectionString() {
        return customConnectionString;
    }

    public void setCustomConnectionString(String customConnectionString) {
        this.customConnectionString = customConnectionString;
    }

    public boolean isEnterpriseDB() {
        return enterpriseDB;
    }

    public void setEnterpriseDB(boolean enterpriseDB) {
        this.enterpriseDB = enterpriseDB;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
    
    public boolean isEnableOSMonitor() {
        return enableOSMonitor;
    }
    
    public void setEnableOSMonitor(boolean enableOSMonitor) {
        this.enableOSMonitor = enableOSMonitor;
    }
    
    public DBHostOS getHostOS() {
        return hostOS;
    }
    
    public void setHostOS(DBHostOS hostOS) {
        this.hostOS = hostOS;
    }
    
    public boolean isUseLocalWMI() {
        return useLocalWMI;
    }
    
    public void setUseLocalWMI(boolean useLocalWMI) {
        this.useLocalWMI = useLocalWMI;
    }

    public String getHostDomain() {
        return hostDomain;
    }

    public void setHostDomain(String hostDomain) {
        this.hostDomain = hostDomain;
    }

    public String getHostUsername() {
        return hostUsername;
    }

    public void setHostUsername(String hostUsername) {
        this.hostUsername = hostUsername;
    }

    public String getHostPassword() {
        return hostPassword;
    }

    public void setHostPassword(String hostPassword) {
        this.hostPassword = hostPassword;
    }

    public int getSshPort() {
        return sshPort;
    }

    public void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public boolean isCertificateAuth() {
        return certificateAuth;
    }

    public void setCertificateAuth(boolean certificateAuth) {
        this.certificateAuth = certificateAuth;
    }

    public boolean isRemoveLiterals() {
        return removeLiterals;
    }

    public void setRemoveLiterals(boolean removeLiterals) {
        this.removeLiterals = removeLiterals;
    }

    public String getDbInstanceIdentifier() {
        return dbInstanceIdentifier;
    }

    public void setDbInstanceIdentifier(String DBId) {
        this.dbInstanceIdentifier = DBId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isDbCyberArkEnabled() {
        return dbCyberArkEnabled;
    }

    public void setDbCyberArkEnabled(boolean dbCyberArkEnabled) {
        this.dbCyberArkEnabled = dbCyberArkEnabled;
    }

    public String getDbCyberArkApplication() {
        return dbCyberArkApplication;
    }

    public void setDbCyberArkApplication(String dbCyberArkApplication) {
        this.dbCyberArkApplication = dbCyberArkApplication;
    }

    public String getDbCyberArkSafe() {
        return dbCyberArkSafe;
    }

    public void setDbCyberArkSafe(String dbCyberArkSafe) {
        this.dbCyberArkSafe = dbCyberArkSafe;
    }

    public String getDbCyberArkFolder() {
        return dbCyberArkFolder;
    }

    public void setDbCyberArkFolder(String dbCyberArkFolder) {
        this.dbCyberArkFolder = dbCyberArkFolder;
    }

    public String getDbCyberArkObject() {
        return dbCyberArkObject;
    }

    public void setDbCyberArkObject(String dbCyberArkObject) {
        this.dbCyberArkObject = dbCyberArkObject;
    }

    public boolean isHwCyberArkEnabled() {
        return hwCyberArkEnabled;
    }

    public void setHwCyberArkEnabled(boolean hwCyberArkEnabled) {
        this.hwCyberArkEnabled = hwCyberArkEnabled;
    }

    public String getHwCyberArkApplication() {
        return hwCyberArkApplication;
    }

    public void setHwCyberArkApplication(String hwCyberArkApplication) {
        this.hwCyberArkApplication = hwCyberArkApplication;
    }

    public String getHwCyberArkSafe() {
        return hwCyberArkSafe;
    }

    public void setHwCyberArkSafe(String hwCyberArkSafe) {
        this.hwCyberArkSafe = hwCyberArkSafe;
    }

    public String getHwCyberArkFolder() {
        return hwCyberArkFolder;
    }

    public void setHwCyberArkFolder(String hwCyberArkFolder) {
        this.hwCyberArkFolder = hwCyberArkFolder;
    }

    public String getHwCyberArkObject() {
        return hwCyberArkObject;
    }

    public void setHwCyberArkObject(String hwCyberArkObject) {
        this.hwCyberArkObject = hwCyberArkObject;
    }

    public boolean isOrapkiSslEnabled() {
        return orapkiSslEnabled;
    }

    public void setOrapkiSslEnabled(boolean orapkiSslEnabled) {
        this.orapkiSslEnabled = orapkiSslEnabled;
    }

    public boolean isOrasslClientAuthEnabled() {
        return orasslClientAuthEnabled;
    }

    public void setOrasslClientAuthEnabled(boolean orasslClientAuthEnabled) {
        this.orasslClientAuthEnabled = orasslClientAuthEnabled;
    }

    public String getOrasslTruststoreLoc() {
        return orasslTruststoreLoc;
    }

    public void setOrasslTruststoreLoc(String orasslTruststoreLoc) {
        this.orasslTruststoreLoc = orasslTruststoreLoc;
    }

    public String getOrasslTruststoreType() {
        return orasslTruststoreType;
    }

    public void setOrasslTruststoreType(String orasslTruststoreType) {
        this.orasslTruststoreType = orasslTruststoreType;
    }

    public String getOrasslTruststorePassword() {
        return orasslTruststorePassword;
    }

    public void setOrasslTruststorePassword(String orasslTruststorePassword) {
        this.orasslTruststorePassword = orasslTruststorePassword;
    }

    public String getOrasslKeystoreLoc() {
        return orasslKeystoreLoc;
    }

    public void setOrasslKeystoreLoc(String orasslKeystoreLoc) {
        this.orasslKeystoreLoc = orasslKeystoreLoc;
    }

    public String getOrasslKeystoreType() {
        return orasslKeystoreType;
    }

    public void setOrasslKeystoreType(String orasslKeystoreType) {
        this.orasslKeystoreType = orasslKeystoreType;
    }

    public String getOrasslKeystorePassword() {
        return orasslKeystorePassword;
    }

    public void setOrasslKeystorePassword(String orasslKeystorePassword) {
        this.orasslKeystorePassword = orasslKeystorePassword;
    }

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public void setLdapEnabled(boolean ldapEnabled) {
        this.ldapEnabled = ldapEnabled;
    }

    public CustomMetric[] getCustomMetrics() {
        return customMetrics;
    }
    
    public void setCustomMetrics(CustomMetric[] customMetrics) {
        this.customMetrics = customMetrics;
    }

    public String[] getExcludedSchemas() {
        return excludedSchemas;
    }

    public void setExcludedSchemas(String[] excludedSchemas) {
        this.excludedSchemas = excludedSchemas;
    }

    /**
     * Returns the internal array itself, never null; writing to it changes this config.
     */
    public DBMonitorConfig[] getSubConfigs() {
        return subConfigs;
    }

    /**
     * Example: null becomes a zero-length array, and an array of two configs is stored as that
     * same array.
     */
    public void setSubConfigs(DBMonitorConfig[] subConfigs) {
    	this.subConfigs = subConfigs == null ? new DBMonitorConfig[0] : subConfigs;
    }
    
    /**
     * Returns the filtered internal array, never null.
     */
    public CustomJdbcConnectionProperty[] getJdbcConnectionProperties() {
    	return jdbcConnectionProperties;
    }

    /**
     * Keeps only the properties whose key and value are both non-blank.
     */
    public void setJdbcConnectionProperties(CustomJdbcConnectionProperty[] jdbcProps) {
    	// A null argument is treated as an empty array, so the field ends up empty rather than
    	// null.
    	if(jdbcProps == null) {
    		jdbcProps = new CustomJdbcConnectionProperty[0];
    	}
    	// Collects the surviving properties in their original order, which equals relies on
    	// because it compares arrays position by position.
    	ArrayList<CustomJdbcConnectionProperty> activeJdbcProperties = new ArrayList<CustomJdbcConnectionProperty>();
    	for (CustomJdbcConnectionProperty jdbcConnectionProperty : jdbcProps) {
    		// Elements themselves must be non-null, since getKey is called on each.
    		// Whitespace-only keys or values count as blank. Example: input {a:1}, {" ":2},
    		// {b:null} leaves only {a:1}.
    		if(jdbcConnectionProperty.getKey() != null && !jdbcConnectionProperty.getKey().trim().isEmpty() &&
    				jdbcConnectionProperty.getValue() != null && !jdbcConnectionProperty.getValue().trim().isEmpty()){
    			activeJdbcProperties.add(jdbcConnectionProperty);
    		}
		}

    	// Always a new array, even when every element passes the check.
    	this.jdbcConnectionProperties = activeJdbcProperties.toArray(new CustomJdbcConnectionProperty[0]);
    }
    
    public int getJmxPort() {
        return jmxPort;
    }

    public void setJmxPort(int jmxPort) {
        this.jmxPort = jmxPort;
    }

    /**
     * May return null if null was stored through the setter or the full constructors.
     */
    public long[] getBackendIds() {
        return backendIds;
    }

    /**
     * No null check, unlike the other array setters.
     */
    public void setBackendIds(long[] backendIds) {
        this.backendIds = backendIds;
    }
    
    public ExtraProperty[] getExtraProperties() {
        return extraProperties;
    }

    /**
     * Example: null becomes a zero-length array; any other array, including one holding null
     * elements, is kept as is.
     */
    public void setExtraProperties(ExtraProperty[] extraProperties) {
        if(extraProperties == null){
            extraProperties = new ExtraProperty[0];
        }
        this.extraProperties = extraProperties;
    }

    public DBCustomEvent[] getDbCustomEvents() {
        return dbCustomEvents;
    }

    public void setDbCustomEvents(DBCustomEvent[] dbCustomEvents) {
        this.dbCustomEvents = dbCustomEvents;
    }
    
    /**
     * Replaces the property map with a new one and sets each property's config id to this object's
     * current id, so the id must be set before this is called.
     */
    public void setDbMonConfProperties(Map<String, DBMonitorConfigProperty> dbMonConfPropertiesParameter)
    {
    	// A null argument makes the field an empty map instead of null.
    	if ( dbMonConfPropertiesParameter != null)
    	{
    		// Copying into a new HashMap means later changes to the caller's map do not change
    		// this config, although the property objects are shared.
    		Map<String, DBMonitorConfigProperty> confProperties =  new HashMap<String, DBMonitorConfigProperty>();
    		for (Map.Entry<String, DBMonitorConfigProperty> entry : dbMonConfPropertiesParameter.entrySet()) {
                String key = entry.getKey();
                DBMonitorConfigProperty prop = entry.getValue();
                // Mutates the caller's property objects, which is how each one learns the id of
                // the config that owns it; a null value in the map throws NullPointerException
                // here.
                prop.setDbMonitorConfigId(this.getId());
                confProperties.put(key ,prop);
			}
	    	this.dbMonConfProperties = confProperties;
    	}
    	else
    	{
    		// This shared empty map from java.util.Collections cannot be modified, so a later put
    		// on the result of getDbMonConfProperties throws UnsupportedOperationException.
    		this.dbMonConfProperties = Collections.EMPTY_MAP;  	
    	}
    }
    
    /**
     * Returns the live internal map, not a copy.
     */
    public Map<String, DBMonitorConfigProperty> getDbMonConfProperties()
    {
    	return this.dbMonConfProperties; 
    }

    @Override
    public String toString() {
        // Builds a long single-line description covering most fields, with each sub config
        // expanded through its own toString, so nested configs appear in full inside the parent's
        // output.
        final StringBuilder sb = new StringBuilder("DBMonitorConfig{");
        sb.append("name=").append(this.getName());
        sb.append(", type=").append(type);
        sb.append(", hostname='").append(hostname).append('\'');
        sb.append(", useWindowsAuth=").append(useWindowsAuth);
        sb.append(", username='").append(username).append('\'');
        sb.append(", port=").append(port);
        sb.append(", loggingEnabled=").append(loggingEnabled);
        sb.append(", enabled=").append(enabled);
        sb.append(", databaseName='").append(databaseName).append('\'');
        sb.append(", failoverPartner='").append(failoverPartner).append('\'');
        sb.append(", connectAsSysdba=").append(connectAsSysdba);
        sb.append(", useServiceName=").append(useServiceName);
        sb.append(", sid='").append(sid).append('\'');
        sb.append(", customConnectionString='").append(customConnectionString).append('\'');
        sb.append(", enterpriseDB=").append(enterpriseDB);
        sb.append(", useSSL=").append(useSSL);
        sb.append(", enableOSMonitor=").append(enableOSMonitor);
        sb.append(", hostOS=").append(hostOS);
        sb.append(", useLocalWMI=").append(useLocalWMI);
        sb.append(", hostDomain='").append(hostDomain).append('\'');
        sb.append(", certificateAuth=").append(certificateAuth);
        // Passwords are not printed
        sb.append(", hostUsername='").append(hostUsername).append('\'');
        sb.append(", sshPort=").append(sshPort);
        sb.append(", agentName=").append(agentName);
        sb.append(", removeLiterals=").append(removeLiterals);
        sb.append(", dbInstanceIdentifier=").append(dbInstanceIdentifier);
        sb.append(", region=").append(region);
        sb.append(", createdOn=").append(getCreatedOn());
        sb.append(", modifiedOn=").append(getModifiedOn());
        sb.append(", dbCyberArkEnabled=").append(dbCyberArkEnabled);
        sb.append(", dbCyberArkApplication=").append(dbCyberArkApplication);
        sb.append(", dbCyberArkSafe=").append(dbCyberArkSafe);
        sb.append(", dbCyberArkFolder=").append(dbCyberArkFolder);
        sb.append(", dbCyberArkObject=").append(dbCyberArkObject);
        sb.append(", hwCyberArkEnabled=").append(hwCyberArkEnabled);
        sb.append(", hwCyberArkApplication=").append(hwCyberArkApplication);
        sb.append(", hwCyberArkSafe=").append(hwCyberArkSafe);
        sb.append(", hwCyberArkFolder=").append(hwCyberArkFolder);
        sb.append(", hwCyberArkObject=").append(hwCyberArkObject);
        sb.append(", orapkiSslEnabled=").append(orapkiSslEnabled);
        sb.append(", orasslClientAuthEnabled=").append(orasslClientAuthEnabled);
        sb.append(", orasslTruststoreLoc=").append(orasslTruststoreLoc);
        sb.append(", orasslTruststoreType=").append(orasslTruststoreType);
        // Prints four asterisks when the value is set and the word null otherwise, which shows
        // whether a password is present without showing it.
        sb.append(", orasslTruststorePassword=").append(orasslTruststorePassword != null ? "****" : null);
        sb.append(", orasslKeystoreLoc=").append(orasslKeystoreLoc);
        sb.append(", orasslKeystoreType=").append(orasslKeystoreType);
        sb.append(", orasslKeystorePassword=").append(orasslKeystorePassword != null ? "****" : null);
        // Arrays.toString accepts null and prints "null" for the unset metrics and events arrays.
        sb.append(", customMetrics=").append(Arrays.toString(customMetrics));
        sb.append(", excludedSchemas=").append(Arrays.toString(excludedSchemas));
        sb.append(", ldapEnabled=").append(ldapEnabled);
        sb.append(", dbCustomEvents=").append(Arrays.toString(dbCustomEvents));
        if (subConfigs != null) {
            for (int i = 0; i < subConfigs.length; i++) {
                // Numbering starts at 1, giving labels such as subConfig_1 and subConfig_2 for a
                // two-element array.
                sb.append(", subConfig_").append(i + 1).append("=").append(subConfigs[i]);
            }
        }
        if(jdbcConnectionProperties != null){
        	for (int i = 0; i < jdbcConnectionProperties.length; i++) {
        		CustomJdbcConnectionProperty jdbcConnectionProperty = jdbcConnectionProperties[i];
        		// Prints each property as key:value with a 1-based label, for example
        		// jdbcConnectionProperty_1=a:1; the values appear unmasked.
        		sb.append(", jdbcConnectionProperty_").append(i + 1).append("=").append(jdbcConnectionProperty.getKey()).append(":").append(jdbcConnectionProperty.getValue());
        	}
        }
        if(extraProperties != null){
            for (int i = 0; i < extraProperties.length; i++) {
                ExtraProperty extraProperty = extraProperties[i];
                // Each extra property is printed with its own toString, so a null element prints
                // as "null".
                sb.append(", extraProperty_").append(i + 1).append("=").append(extraProperty);
            }
        }
        sb.append(", jmxPort=").append(jmxPort);
        // backendIds may be null, which Arrays.toString renders as "null".
        sb.append(", backendIds=").append(Arrays.toString(backendIds));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compact form with only name, type, host and port, plus the short form of each sub config.
     * Example: two children give "subConfigs=[DBMonitorConfig{...}, DBMonitorConfig{...}]" with a
     * comma only between elements.
     */
    public String toShortString() {
        final StringBuilder sb = new StringBuilder("DBMonitorConfig{");
        sb.append("name=").append(this.getName());
        sb.append(", type=").append(type);
        sb.append(", hostname='").append(hostname).append('\'');
        sb.append(", port=").append(port);
        sb.append(", subConfigs=[");
        if (subConfigs != null) {
            for (int i = 0; i < subConfigs.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                // Recursive, so a null element in subConfigs throws NullPointerException here.
                sb.append(subConfigs[i].toShortString());
            }
        }
        sb.append("]");
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
        // DBMonitorConfig.
        if (o == null || getClass() != o.getClass()) return false;

        DBMonitorConfig that = (DBMonitorConfig) o;

        // The inherited id and name are compared first, and a difference in either ends the check
        // early.
        if (this.getId() != that.getId()) return false;
        if (this.getName() != null ? !this.getName().equals(that.getName()) : that.getName() != null)
        	return false;
        if (certificateAuth != that.certificateAuth) return false;
        if (connectAsSysdba != that.connectAsSysdba) return false;
        if (enableOSMonitor != that.enableOSMonitor) return false;
        if (enterpriseDB != that.enterpriseDB) return false;
        if (loggingEnabled != that.loggingEnabled) return false;
        if (enabled != that.enabled) return false;
        if (port != that.port) return false;
        if (removeLiterals != that.removeLiterals) return false;
        if (sshPort != that.sshPort) return false;
        if (useLocalWMI != that.useLocalWMI) return false;
        if (useSSL != that.useSSL) return false;
        if (useServiceName != that.useServiceName) return false;
        if (useWindowsAuth != that.useWindowsAuth) return false;
        if (dbCyberArkEnabled != that.dbCyberArkEnabled) return false;
        if (hwCyberArkEnabled != that.hwCyberArkEnabled) return false;
        if (orapkiSslEnabled != that.orapkiSslEnabled) return false;
        if (orasslClientAuthEnabled != that.orasslClientAuthEnabled) return false;
        if (agentName != null ? !agentName.equals(that.agentName) : that.agentName != null) return false;
        if (customConnectionString != null ? !customConnectionString.equals(that.customConnectionString) : that.customConnectionString != null)
            return false;
        if (databaseName != null ? !databaseName.equals(that.databaseName) : that.databaseName != null) return false;
        if (failoverPartner != null ? !failoverPartner.equals(that.failoverPartner) : that.failoverPartner != null)
            return false;
        if (hostDomain != null ? !hostDomain.equals(that.hostDomain) : that.hostDomain != null) return false;
        // Reference comparison, as for type further down.
        if (hostOS != that.hostOS) return false;
        if (hostPassword != null ? !hostPassword.equals(that.hostPassword) : that.hostPassword != null) return false;
        if (hostUsername != null ? !hostUsername.equals(that.hostUsername) : that.hostUsername != null) return false;
        if (hostname != null ? !hostname.equals(that.hostname) : that.hostname != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (sid != null ? !sid.equals(that.sid) : that.sid != null) return false;
        if (type != that.type) return false;
        if (username != null ? !username.equals(that.username) : that.username != null) return false;
        if (dbInstanceIdentifier != null ? !dbInstanceIdentifier.equals(that.dbInstanceIdentifier) : that.dbInstanceIdentifier != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        if (dbCyberArkApplication != null ? !dbCyberArkApplication.equals(that.dbCyberArkApplication) : that.dbCyberArkApplication != null) return false;
        if (dbCyberArkSafe != null ? !dbCyberArkSafe.equals(that.dbCyberArkSafe) : that.dbCyberArkSafe != null) return false;
        if (dbCyberArkFolder != null ? !dbCyberArkFolder.equals(that.dbCyberArkFolder) : that.dbCyberArkFolder != null) return false;
        if (dbCyberArkObject != null ? !dbCyberArkObject.equals(that.dbCyberArkObject) : that.dbCyberArkObject != null) return false;
        if (hwCyberArkApplication != null ? !hwCyberArkApplication.equals(that.hwCyberArkApplication) : that.hwCyberArkApplication != null) return false;
        if (hwCyberArkSafe != null ? !hwCyberArkSafe.equals(that.hwCyberArkSafe) : that.hwCyberArkSafe != null) return false;
        if (hwCyberArkFolder != null ? !hwCyberArkFolder.equals(that.hwCyberArkFolder) : that.hwCyberArkFolder != null) return false;
        if (hwCyberArkObject != null ? !hwCyberArkObject.equals(that.hwCyberArkObject) : that.hwCyberArkObject != null) return false;
        if (orasslTruststoreLoc != null ? !orasslTruststoreLoc.equals(that.orasslTruststoreLoc) : that.orasslTruststoreLoc != null) return false;
        if (orasslTruststoreType != null ? !orasslTruststoreType.equals(that.orasslTruststoreType) : that.orasslTruststoreType != null) return false;
        if (orasslTruststorePassword != null ? !orasslTruststorePassword.equals(that.orasslTruststorePassword) : that.orasslTruststorePassword != null) return false;
        if (orasslKeystoreLoc != null ? !orasslKeystoreLoc.equals(that.orasslKeystoreLoc) : that.orasslKeystoreLoc != null) return false;
        if (orasslKeystoreType != null ? !orasslKeystoreType.equals(that.orasslKeystoreType) : that.orasslKeystoreType != null) return false;
        if (orasslKeystorePassword != null ? !orasslKeystorePassword.equals(that.orasslKeystorePassword) : that.orasslKeystorePassword != null) return false;
        // Null and an empty array count as different here.
        if (excludedSchemas != null ? !Arrays.equals(excludedSchemas, that.excludedSchemas) : that.excludedSchemas != null) return false;
        if (ldapEnabled != that.ldapEnabled) return false;
        // Order-sensitive: the same properties in a different order make the configs unequal.
        if (!Arrays.equals(jdbcConnectionProperties, that.jdbcConnectionProperties)) {
			return false;
		}
        if (jmxPort != that.jmxPort) {
            return false;
        }
        // The setters keep this non-null, so in practice it compares arrays element by element.
        if (extraProperties != null ? !Arrays.equals(extraProperties, that.extraProperties) : that.extraProperties != null) return false;
        // Map equality is by entries, so an empty HashMap and the immutable empty map from the
        // setter's null path count as equal.
        if((dbMonConfProperties != null) && !Objects.equals(dbMonConfProperties, that.dbMonConfProperties)) return false;
        // Recurses into each sub config's equals, so two trees are equal only if they match at
        // every level and in the same order.
        return Arrays.equals(subConfigs, that.subConfigs);
    }

    @Override
    public int hashCode() {
    	// Folds the 64-bit id into an int by XOR of its high and low halves. Example: id 5 gives
    	// 5, and id 4294967297 (2^32+1) gives 0 because the halves cancel.
    	int result = (int) (this.getId() ^ (this.getId() >>> 32));
        result = 31 * result + (this.getName() != null ? this.getName().hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hostname != null ? hostname.hashCode() : 0);
        result = 31 * result + (useWindowsAuth ? 1 : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (loggingEnabled ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (databaseName != null ? databaseName.hashCode() : 0);
        result = 31 * result + (failoverPartner != null ? failoverPartner.hashCode() : 0);
        result = 31 * result + (connectAsSysdba ? 1 : 0);
        result = 31 * result + (useServiceName ? 1 : 0);
        result = 31 * result + (sid != null ? sid.hashCode() : 0);
        result = 31 * result + (customConnectionString != null ? customConnectionString.hashCode() : 0);
        result = 31 * result + (enterpriseDB ? 1 : 0);
        result = 31 * result + (useSSL ? 1 : 0);
        result = 31 * result + (enableOSMonitor ? 1 : 0);
        result = 31 * result + (hostOS != null ? hostOS.hashCode() : 0);
        result = 31 * result + (useLocalWMI ? 1 : 0);
        result = 31 * result + (hostDomain != null ? hostDomain.hashCode() : 0);
        result = 31 * result + (hostUsername != null ? hostUsername.hashCode() : 0);
        result = 31 * result + (hostPassword != null ? hostPassword.hashCode() : 0);
        result = 31 * result + (dbInstanceIdentifier != null ? dbInstanceIdentifier.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (certificateAuth ? 1 : 0);
        result = 31 * result + (removeLiterals ? 1 : 0);
        result = 31 * result + sshPort;
        result = 31 * result + (agentName != null ? agentName.hashCode() : 0);
        result = 31 * result + (dbCyberArkEnabled ? 1 : 0);
        result = 31 * result + (dbCyberArkApplication != null ? dbCyberArkApplication.hashCode() : 0);
        result = 31 * result + (dbCyberArkSafe != null ? dbCyberArkSafe.hashCode() : 0);
        result = 31 * result + (dbCyberArkFolder != null ? dbCyberArkFolder.hashCode() : 0);
        result = 31 * result + (dbCyberArkObject != null ? dbCyberArkObject.hashCode() : 0);
        result = 31 * result + (hwCyberArkEnabled ? 1 : 0);
        result = 31 * result + (hwCyberArkApplication != null ? hwCyberArkApplication.hashCode() : 0);
        result = 31 * result + (hwCyberArkSafe != null ? hwCyberArkSafe.hashCode() : 0);
        result = 31 * result + (hwCyberArkFolder != null ? hwCyberArkFolder.hashCode() : 0);
        result = 31 * result + (hwCyberArkObject != null ? hwCyberArkObject.hashCode() : 0);
        result = 31 * result + (orapkiSslEnabled ? 1 : 0);
        result = 31 * result + (orasslClientAuthEnabled ? 1 : 0);
        result = 31 * result + (orasslTruststoreLoc != null ? orasslTruststoreLoc.hashCode() : 0);
        result = 31 * result + (orasslTruststoreType != null ? orasslTruststoreType.hashCode() : 0);
        result = 31 * result + (orasslTruststorePassword != null ? orasslTruststorePassword.hashCode() : 0);
        result = 31 * result + (orasslKeystoreLoc != null ? orasslKeystoreLoc.hashCode() : 0);
        result = 31 * result + (orasslKeystoreType != null ? orasslKeystoreType.hashCode() : 0);
        result = 31 * result + (orasslKeystorePassword != null ? orasslKeystorePassword.hashCode() : 0);
        result = 31 * result + (excludedSchemas != null ? Arrays.hashCode(excludedSchemas) : 0);
        result = 31 * result + (ldapEnabled ? 1 : 0);
        // deepHashCode calls each sub config's hashCode, so the hash covers the whole tree,
        // matching the recursive equals.
        result = 31 * result + (Arrays.deepHashCode(subConfigs));
        // An empty array hashes to 1, and the setters never leave this array null.
        result = 31 * result + (Arrays.deepHashCode(jdbcConnectionProperties));
        result = 31 * result + jmxPort;
        result = 31 * result + (extraProperties != null ? Arrays.hashCode(extraProperties) : 0);
        // The map's hash is the sum of its entries' hashes, so an empty HashMap and the immutable
        // empty map both give 0, consistent with equals treating them as equal.
        result = 31 * result + (dbMonConfProperties != null ? dbMonConfProperties.hashCode(): 0);
        return result;
    }

}
