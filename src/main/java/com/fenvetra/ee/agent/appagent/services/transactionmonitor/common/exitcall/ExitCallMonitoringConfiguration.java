package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Capture configuration values from the properties framework and specifies whether
 * exit calls of each type should be monitored and should have snapshot reporting.
 * 
 *
 */
public class ExitCallMonitoringConfiguration implements IServicePropertyListener
{
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ExitCallMonitoringConfiguration");
	
	private final static String CUSTOM_EXIT_CALL_NAME_SEPARFATOR = "|";
	
	public static final String WEB_SERVICE_STRING_1 = "WEBSERVICE";
	public static final String WEB_SERVICE_STRING_2 = "WEB-SERVICE";
	
	public static final String DISABLE_APP_LEVEL_EXIT_CALL_MONITORING = "disable-app-level-exit-call-monitoring";
	
	
	public static final String DISABLE_EXIT_CALL_MONITORING = "disable-exit-call-metrics-for";
	
	
	public static final String DISABLE_EXIT_CALL_SNAPSHOTS = "disable-exit-call-snapshots-for";
	
	public static final String DISABLE_EXIT_CALL_CORRELATION = "disable-exit-call-correlation-for";
	
	public static final String EXIT_CALL_CORRELATION_ADVANCED_DISABLE = "exit-call-correlation-advanced-disable";
	
	private volatile boolean disableAppLevelExitCallMonitoring = true;
	
	/**
	 * From global configuration, disable JDBC exit call monitoring
	 */
	private volatile boolean disableJDBCMonitoring = false;
	
	/**
	 * From global configuration, disable JMS exit call monitoring
	 */
	private volatile boolean disableJMSMonitoring = false;
	
	/**
	 * From global configuration, disable WS exit call monitoring
	 */
	private volatile boolean disableWebServiceMonitoring = false;
	
	/**
	 * From global configuration, disable HTTP exit call monitoring
	 */
	private volatile boolean disableHTTPMonitoring = false;

	/**
	 * From global configuration, disable RMI exit call monitoring
	 */
	private volatile boolean disableRMIMonitoring = false;

	private volatile boolean disableThriftMonitoring = false;
	
	private volatile boolean disableWCFMonitoring = false;
	
	private volatile boolean disableCustomMonitoringField = false;
	
	private volatile Set<String> disableCustomMonitoringTypes = new HashSet<String>();
	
	
	/**
	 * From global configuration, disable JDBC exit call snapshots
	 */
	private volatile boolean disableJDBCSnapshots = false;
	
	/**
	 * From global configuration, disable JMS exit call snapshots
	 */
	private volatile boolean disableJMSSnapshots = false;

	/**
	 * From global configuration, disable WS exit call snapshots
	 */
	private volatile boolean disableWebServiceSnapshots = false;
	
	/**
	 * From global configuration, disable HTTP exit call snapshots
	 */
	private volatile boolean disableHTTPSnapshots = false;

	/**
	 * From global configuration, disable RMI exit call snapshots
	 */
	private volatile boolean disableRMISnapshots = false;
	
	private volatile boolean disableThriftSnapshots = false;
	
	private volatile boolean disableWCFSnapshots = false;
	
	private volatile boolean disableCustomSnapshotsField = false;
	
	private volatile Set<String> disableCustomSnapshotsTypes = new HashSet<String>();
	
	
	private volatile boolean disableJMSCorrelation = false;
	
	/**
	 * From global configuration, disable HTTP exit call correlation
	 */
	private volatile boolean disableHTTPCorrelation = false;

	/**
	 * From global configuration, disable RMI exit call correlation
	 */
	private volatile boolean disableRMICorrelation = false;
	
	
	private volatile boolean disableThriftCorrelation = false;
	
	private volatile boolean disableWCFCorrelation = false;
	
	private volatile boolean disableCustomCorrelationField = false;
	
	private volatile boolean exitCallCorrelationAdvancedDisable = false;
	
	private volatile Set<String> disableCustomCorrelationTypes = new HashSet<String>();
	
	private IExitPointDelegate[] exitPointDelegates;
	private ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates;

	
	/**
	 * Parse configuration
	 */
	public ExitCallMonitoringConfiguration(Map<String,String> props,IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates)
	{
		readAppLevelMonitorFlag(props.get(DISABLE_APP_LEVEL_EXIT_CALL_MONITORING));
		readMonitoringFlags(props.get(DISABLE_EXIT_CALL_MONITORING));
		readSnapshotFlags(props.get(DISABLE_EXIT_CALL_SNAPSHOTS));
		readCorrelationFlags(props.get(DISABLE_EXIT_CALL_CORRELATION));
		setExitCallCorrelationAdvancedDisable(StringOperations.safeParseBoolean(props.get(EXIT_CALL_CORRELATION_ADVANCED_DISABLE),false));
		this.exitPointDelegates=exitPointDelegates;
		this.genericExitPointDelegates=genericExitPointDelegates;

	}
	
	/**
	 * The delegate array is indexed by enum ordinal, so it must have one slot per
	 * TransactionExitPointType. A null slot means no delegate, and the type counts as enabled.
	 */
	public boolean isDisabledInExitPointDelegate(TransactionExitPointType exitType){
		IExitPointDelegate delegate=exitPointDelegates[exitType.ordinal()];
		return delegate!=null?!delegate.isEnabled():false;
	}
	
	
	/**
	 * Custom exits are looked up by sub-type name. A missing entry counts as enabled.
	 */
	public boolean isDisabledInExitPointDelegateForCustom(String exitSubType){
		IExitPointDelegate delegate=genericExitPointDelegates.get(exitSubType);
		return delegate!=null?!delegate.isEnabled():false;
	}
	
	/**
	 * Checks whether exit call monitoring should be disabled.
	 * 
	 * @return true if app level exit call monitoring is disabled, false otherwise
	 */
	public boolean isAppLevelExitCallMonitoringDisabled()
	{
		return disableAppLevelExitCallMonitoring;
	}
	
	
	public boolean disableCustomMonitoring(String exitPointName)
	{
		return disableCustomMonitoringTypes.contains(exitPointName);
	}
	
	/**
	 * Determine whether exit call monitoring should be disabled.
	 * 
	 * @param exitType the type of exit call
	 * @return true to disable monitoring for all calls of that type, false otherwise
	 */
	public boolean disableMonitoring(TransactionExitPointType exitType,String exitPointName)
	{
		switch (exitType)
		{
			case JDBC:
			case ADODOTNET:
				return disableJDBCMonitoring || isDisabledInExitPointDelegate(exitType);

			case WEB_SERVICE:
				return disableWebServiceMonitoring || isDisabledInExitPointDelegate(exitType);

			case JMS:
			case DOTNETMessaging:
				case MQ:
				case MSMQ:
					return disableJMSMonitoring || isDisabledInExitPointDelegate(exitType);

			case HTTP:
				return disableHTTPMonitoring || isDisabledInExitPointDelegate(exitType);

			case RMI:
			case DOTNETRemoting:
				return disableRMIMonitoring || isDisabledInExitPointDelegate(exitType);

			case THRIFT:
				return disableThriftMonitoring || isDisabledInExitPointDelegate(exitType);

			case WCF:
				return disableWCFMonitoring || isDisabledInExitPointDelegate(exitType);
				
			case CUSTOM_ASYNC:
			case CUSTOM:
			return disableCustomMonitoringField || isDisabledInExitPointDelegateForCustom(exitPointName);
			
			default:
				return false;
		}
	}
	

	/**
	 * Unlike monitoring, snapshot checks for non-custom types ignore the exit point delegates.
	 */
	public boolean disableCustomSnapshots(String exitPointName)
	{
		return disableCustomSnapshotsTypes.contains(exitPointName);
	}
	
	/**
	 * Determine whether snapshot reporting should be disabled.
	 * 
	 * @param exitType the type of exit call
	 * @return true to disable snapshots reporting for all calls of that type, false otherwise
	 */
	public boolean disableSnapshots(TransactionExitPointType exitType,String exitPointName)
	{
		switch (exitType)
		{
			case JDBC:
			case ADODOTNET:
				return disableJDBCSnapshots;

			case WEB_SERVICE:
				return disableWebServiceSnapshots;

			case JMS:
			case DOTNETMessaging:
			case MSMQ:
				return disableJMSSnapshots;

			case HTTP:
				return disableHTTPSnapshots;

			case RMI:
			case DOTNETRemoting:
				return disableRMISnapshots;

			case THRIFT:
				return disableThriftSnapshots;

			case WCF:
				return disableWCFSnapshots;

			case CUSTOM_ASYNC:
			case CUSTOM:
				return disableCustomSnapshotsField || disableCustomSnapshots(exitPointName);
				
			default:
				return false;
		}
	}
	
	
	public boolean disableCustomCorrelation(String exitPointName)
	{
		return disableCustomCorrelationTypes.contains(exitPointName);
	}

	/**
	 * When enabled, the exit type and name stored in the CurrentExitCall take precedence
	 * over the given ones when deciding whether correlation is disabled.
	 * 
	 * @param newValue
	 */
	private void setExitCallCorrelationAdvancedDisable(boolean newValue)
	{
		this.exitCallCorrelationAdvancedDisable = newValue;
	}
	
	/**
	 * Determine whether correlation reporting should be disabled.
	 * 
	 * @param exitType the type of exit call
	 * @return true to disable correlation for all calls of that type, false otherwise
	 */
	public boolean disableCorrelation(TransactionExitPointType exitType,String exitPointName,CurrentExitCall currentExitCall)
	{
		if(currentExitCall!=null)
		{
			if(!currentExitCall.isCorrelationEnabledByBackendConfig())
			{
				return true;
			}
			else if(this.exitCallCorrelationAdvancedDisable)
			{
				TransactionExitPointType cecExitType = currentExitCall.getExitType();
				String cecExitPointName = currentExitCall.getExitName();
				return shouldDisableCorrelation(cecExitType == null ? exitType : cecExitType,
						cecExitPointName == null ? exitPointName : cecExitPointName);
			}
		}
		return shouldDisableCorrelation(exitType,exitPointName);
	}
	
	/**
	 * Determine whether correlation reporting should be disabled based on the exit type or exit name
	 * 
	 * @param exitType the type of exit call
	 * @param exitPointName the name of the exit call
	 * @return true to disable correlation for all calls of that type, false otherwise
	 */
	private boolean shouldDisableCorrelation(TransactionExitPointType exitType,String exitPointName){
		switch (exitType)
		{
			case JMS:
			case DOTNETMessaging:
			case MSMQ:
				return disableJMSCorrelation;
			case HTTP:
				return disableHTTPCorrelation;
			case RMI:
			case DOTNETRemoting:
				return disableRMICorrelation;
			case THRIFT:
				return disableThriftCorrelation;
			case WCF:
				return disableWCFCorrelation;
			case CUSTOM_ASYNC:
			case CUSTOM:
				return disableCustomCorrelationField || disableCustomCorrelation(exitPointName);
			default:
				return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener#servicePropertyChanged(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) 
	{
		logger.info("Received property update for ["+propertyName+"], value["+newPropertyValue+"]");
		if (propertyName.equals(DISABLE_EXIT_CALL_MONITORING))
		{
			this.readMonitoringFlags(newPropertyValue);
		} else if (propertyName.equals(DISABLE_EXIT_CALL_SNAPSHOTS))
		{
			this.readSnapshotFlags(newPropertyValue);
		} 
		else if (propertyName.equals(DISABLE_EXIT_CALL_CORRELATION))
		{
			this.readCorrelationFlags(newPropertyValue);
		} 
		else if (propertyName.equals(DISABLE_APP_LEVEL_EXIT_CALL_MONITORING))
		{
			this.readAppLevelMonitorFlag(newPropertyValue);
		} else if (propertyName.equals(EXIT_CALL_CORRELATION_ADVANCED_DISABLE))
		{
			this.setExitCallCorrelationAdvancedDisable(StringOperations.safeParseBoolean(newPropertyValue, false));
		}
	}
	
	/**
	 * All flags are reset first, so an empty or null value re-enables correlation for every type.
	 */
	private void readCorrelationFlags(String monitoringProperty)
	{
		disableJMSCorrelation = false;
		disableHTTPCorrelation = false;
		disableRMICorrelation = false;
		disableThriftCorrelation = false;
		disableWCFCorrelation = false;
		disableCustomCorrelationField = false;
		disableCustomCorrelationTypes = CollectionHelper.emptySerializableSet();
		
		if (StringOperations.isEmpty(monitoringProperty))
		{
			return;
		}
		
		// parse property
		IStringTokenizer st = StringOperations.createStringTokenizer(monitoringProperty, ",");
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();

			try
			{
				// A "CUSTOM:a|b" token replaces the name set, so when several such tokens appear,
				// only the last one takes effect. The plain "CUSTOM" token instead sets the flag
				// for all custom exits.
				if(token.startsWith(CUSTOM_EXIT_INITIAL)){
					List<String> customExitPointNames = getCustomExitPointNames(token); 
					Set<String> disableCustomCorrelationTemp = new HashSet<String>(customExitPointNames.size());
					for(String customExitPointName : customExitPointNames){
						disableCustomCorrelationTemp.add(customExitPointName);
					}
					// A new set is assigned in one write, so concurrent readers see either the old
					// set or the new one, never a partial set.
					disableCustomCorrelationTypes = disableCustomCorrelationTemp;
					logger.info("Custom Exit call Correlation disabled for "+disableCustomCorrelationTypes);
					continue;
				}
				
				// Enum lookup is case-insensitive in effect; English locale avoids locale-specific
				// case mapping.
				token = StringOperations.toUppercaseEnglishLocale(token);
				
				TransactionExitPointType type = getExitPointFromToken(token);
				logger.info(EnumHelper.getName(type, type) + " exit call Correlation is disabled, outgoing calls will not be correlated");

				switch (type)
				{
					case JMS:
					case DOTNETMessaging:
					case MSMQ:
						disableJMSCorrelation = true;
						break;
					case HTTP:
						disableHTTPCorrelation = true;
						break;
					case RMI:
					case DOTNETRemoting:
						disableRMICorrelation = true;
						break;
					case THRIFT:
						disableThriftCorrelation = true;
						break;
					case WCF:
						disableWCFCorrelation = true;
						break;
					case CUSTOM:
						disableCustomCorrelationField = true;
						break;
					default:
						logger.info("Invalid configuration specified for exit call correlation flag " + token);
						break;
				}
			}catch (Exception e) {
				logger.warn("Invalid configuration specified for exit call correlation flag " + token);
			}
		}
	}
	
	private static TransactionExitPointType getExitPointFromToken(String token) {
		return EnumHelper.getEnum(TransactionExitPointType.class, token);
	}
	
	private List<String> getCustomExitPointNames(String name){
		String exitPointName = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM);
		// Strips the enum name and the ":" that follows it. For example, with the name "CUSTOM",
		// "CUSTOM:a|b" becomes "a|b".
		String names = name.substring(exitPointName.length()+1);
		return StringOperations.parseSeparatedString(names, CUSTOM_EXIT_CALL_NAME_SEPARFATOR); 
	}
	
	/**
	 * Declared after its uses, but static initialization completes before any instance exists.
	 */
	private static final String CUSTOM_EXIT_INITIAL = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM)+":";
	
	private void readAppLevelMonitorFlag(String monitoringPropValue)
	{
		// Missing or empty means disabled by default. Otherwise Boolean.parseBoolean makes
		// anything other than "true" (any case) enable app-level monitoring.
		disableAppLevelExitCallMonitoring = true;
		if (StringOperations.isEmpty(monitoringPropValue))
		{
			return;
		}
		disableAppLevelExitCallMonitoring = Boolean.parseBoolean(monitoringPropValue);
	}
	
	/**
	 * Unlike the snapshot and correlation readers, this does not reset the custom flag or name
	 * set, so a custom name set from an earlier value survives an update that no longer lists it.
	 * "CUSTOM" alone is rejected in the switch.
	 */
	private void readMonitoringFlags(String monitoringProperty)
	{
		// Initialize property values to false before setting them.
		this.disableJDBCMonitoring = false;
		this.disableWebServiceMonitoring = false;
		this.disableJMSMonitoring = false;
		this.disableHTTPMonitoring = false;
		this.disableRMIMonitoring = false;
		this.disableThriftMonitoring = false;
		this.disableWCFMonitoring=false;
		
		if (StringOperations.isEmpty(monitoringProperty))
		{
			return;
		}
		
		// parse property
		IStringTokenizer st = StringOperations.createStringTokenizer(monitoringProperty, ",");
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();

			try
			{
				if(token.startsWith(CUSTOM_EXIT_INITIAL)){
					List<String> customExitPointNames = getCustomExitPointNames(token); 
					Set<String> disableCustomMonitoringTemp = new HashSet<String>(customExitPointNames.size());
					for(String customExitPointName : customExitPointNames){
						disableCustomMonitoringTemp.add(customExitPointName);
					}
					disableCustomMonitoringTypes = disableCustomMonitoringTemp;
					logger.info("Custom Exit call Monitoring disabled for "+disableCustomMonitoringTypes);
					continue;
				}
				
				
				token = StringOperations.toUppercaseEnglishLocale(token);
				// "WEBSERVICE" and "WEB-SERVICE" are accepted as aliases and mapped to the
				// WEB_SERVICE constant name before lookup.
				if (token.equals(WEB_SERVICE_STRING_1) || token.equals(WEB_SERVICE_STRING_2)) token = EnumHelper.getNameForEnumConstant(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
				TransactionExitPointType type = getExitPointFromToken(token);
				logger.info(EnumHelper.getName(type, type) + " exit call Monitoring is disabled,no average data will be reported for calls");

				// WebService as a type, is deprecated. It's WEB_SERVICE.
				switch (type)
				{
					case JDBC:
					case ADODOTNET:
						this.disableJDBCMonitoring = true;
						break;
					case WEB_SERVICE:
						this.disableWebServiceMonitoring = true;
						break;
					case JMS:
					case DOTNETMessaging:
					case MSMQ:
						this.disableJMSMonitoring = true;
						break;
					case HTTP:
						this.disableHTTPMonitoring = true;
						break;
					case RMI:
					case DOTNETRemoting:
						this.disableRMIMonitoring = true ;
						break;
					case THRIFT:
						this.disableThriftMonitoring = true ;
						break;
					case WCF:	
						this.disableWCFMonitoring = true ;
						break;
					default:
						logger.info("Invalid configuration specified for exit call monitoring flag " + token);
						break;
				}
			}catch (Exception e) {
				logger.warn("Invalid configuration specified for exit call monitoring flag " + token);
			}
		}
	}
	
	private void readSnapshotFlags(String snapshotProperty)
	{
		// Initialize property values to false before setting them.
		this.disableJDBCSnapshots = false;
		this.disableWebServiceSnapshots = false;
		this.disableJMSSnapshots = false;
		this.disableHTTPSnapshots = false;
		this.disableRMISnapshots = false;
		this.disableThriftSnapshots=false;
		this.disableWCFSnapshots = false;
		this.disableCustomSnapshotsField = false;
		// Reset to an empty set, so an update without a "CUSTOM:" token clears the custom names
		// disabled earlier.
		this.disableCustomSnapshotsTypes = CollectionHelper.emptySerializableSet();
		
		if (StringOperations.isEmpty(snapshotProperty))
		{
			return;
		}
		
		// parse property
		IStringTokenizer st = StringOperations.createStringTokenizer(snapshotProperty, ",");
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();

			try
			{
				if(token.startsWith(CUSTOM_EXIT_INITIAL)){
					List<String> customExitPointNames = getCustomExitPointNames(token); 
					Set<String> disableCustomSnapshotsTemp = new HashSet<String>(customExitPointNames.size());
					for(String customExitPointName : customExitPointNames){
						disableCustomSnapshotsTemp.add(customExitPointName);
					}
					disableCustomSnapshotsTypes = disableCustomSnapshotsTemp;
					logger.info("Custom Exit call Snapshots disabled for "+disableCustomSnapshotsTypes);
					continue;
				}
				
				token = StringOperations.toUppercaseEnglishLocale(token);
				if (token.equals(WEB_SERVICE_STRING_1) || token.equals(WEB_SERVICE_STRING_2)) token = EnumHelper.getNameForEnumConstant(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
				TransactionExitPointType type = getExitPointFromToken(token);
				logger.info("No " + EnumHelper.getName(type, type) + " exit calls will be reported in snapshots");

				// WebService as a type, is deprecated. It's WEB_SERVICE.
				switch (type)
				{
					case JDBC:
					case ADODOTNET:
						this.disableJDBCSnapshots = true;
						break;
					case WEB_SERVICE:
						this.disableWebServiceSnapshots = true;
						break;
					case JMS:
					case DOTNETMessaging:
					case MSMQ:
						this.disableJMSSnapshots = true;
						break;
					case HTTP:
						this.disableHTTPSnapshots = true;
						break;
					case RMI:
					case DOTNETRemoting:
						this.disableRMISnapshots = true;
						break;
					case THRIFT:
						this.disableThriftSnapshots = true;
						break;
					case WCF:
						this.disableWCFSnapshots = true;
						break;
					case CUSTOM:
						this.disableCustomSnapshotsField = true;
						break;
					default:
						logger.info("Invalid configuration specified for exit call snapshots flag " + token);
						break;
				}
			}catch (Exception e) {
				logger.warn("Invalid configuration specified for exit call snapshots flag " + token);
			}
		}
	}
}
