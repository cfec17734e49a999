/*
 * Carries one application's settings as a mutable bean: a default SLA, default transaction
 * configurations, call graph and error configurations for each runtime, snapshot timing, business
 * transaction cleanup and retention values, and several flags. Every method is a plain getter or
 * setter on its own field, so calls need no order and no field is derived from another. Setters
 * store what they are given without range or null checks. Getters hand back the stored reference
 * itself, so changing a returned object or the properties array changes this configuration. Two
 * timestamp fields are transient and are not kept by default Java serialization.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.ApplicationManagerConstants;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

@UiCodeGen
@TSCodeGen(exclude = true)
public class ApplicationConfiguration extends APersistentObject {

    /**
     * Kept at 1; changing it makes instances serialized under the old value fail to deserialize
     * with InvalidClassException, while adding fields alone does not.
     */
    private static final long serialVersionUID = 1L;
    private SLA defaultBusinessTransactionSLA;
    /**
     * Ordinary and background transactions each get their own configuration object; nothing here
     * copies one into the other, so each must be set separately and either may be null.
     */
    private BusinessTransactionConfiguration defaultTransactionConfiguration;
    private BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration;
    /**
     * callGraphConfiguration carries no runtime prefix, unlike the five prefixed fields after it;
     * each is an independent object that stays null until its own setter is called.
     */
    private CallGraphConfiguration callGraphConfiguration;
    private CallGraphConfiguration dotNetCallGraphConfiguration;
    private CallGraphConfiguration phpCallGraphConfiguration;
    private CallGraphConfiguration nodeJsCallGraphConfiguration;
    private CallGraphConfiguration pythonCallGraphConfiguration;
    private CallGraphConfiguration rubyCallGraphConfiguration;
    /**
     * Both snapshot intervals have no initializer, so they read 0 until set; nothing here converts
     * or checks the minute values.
     */
    private int snapshotQuietTimePostSLAFailureInMinutes;
	private int snapshotEvaluationIntervalInMinutes;
    /**
     * Transient, so default Java serialization skips it and a deserialized copy reads 0 here until
     * setLastModificationTimestamp is called again.
     */
    private transient long lastModificationTimestamp;
    /**
     * Like the call graph fields, error settings are split into one field per runtime, each with
     * its own type; none is initialized, so any of them may be null and readers must check before
     * use.
     */
    private ErrorConfiguration errorConfig;
    private DotNetErrorConfiguration dotNetErrorConfig;
    private PhpErrorConfiguration phpErrorConfiguration;
    private WebserverErrorConfiguration webserverErrorConfiguration;
    private NodeJsErrorConfiguration nodeJsErrorConfiguration;
    private PythonErrorConfiguration pythonErrorConfiguration;
    private RubyErrorConfiguration rubyErrorConfiguration;
    /**
     * Null until set; whatever enum constant is passed in is stored as given.
     */
    private InstrumentationLevel instrumentationLevel;
    /**
     * This and the other boolean flags in the class start false unless a setter changes them.
     */
    private boolean ruleProcessingEnabled;
    private StallConfiguration stallConfig;
    private EUMConfiguration eumConfiguration;
    /**
     * May be null or empty; the array is stored and returned by reference, so writing into an
     * array returned by getProperties edits this configuration directly.
     */
    private NameValuePair[] properties;
    private boolean asyncActivitySupported;
    private boolean btDiscoveryLocked;
    
    /**
     * Unlike the snapshot intervals, the cleanup values have non-zero defaults: a timeframe of 15
     * minutes and a call count threshold of 1. These are applied when an instance is constructed
     * and kept until a setter replaces them.
     */
    private int btCleanupTimeframeInMinutes = 15;
    private int btCleanupCallCountThreshold = 1;

    /**
     * Starts from the shared constant rather than 0, so a newly built configuration already
     * carries the standard retention period in hours.
     */
    private int btRetentionPeriodInHours = ApplicationManagerConstants.DEFAULT_BUSINESS_TRANSACTION_RETENTION_PERIOD_IN_HOURS;

    /**
     * Also transient, so like lastModificationTimestamp it reads 0 after deserialization and must
     * be set again by whoever needs it.
     */
    private transient long dataGathererConfigTimestampMillis;
    
    private boolean allAgentsDisabled;

	public int getSnapshotQuietTimePostSLAFailureInMinutes() {
        return snapshotQuietTimePostSLAFailureInMinutes;
    }

    public void setSnapshotQuietTimePostSLAFailureInMinutes(int snapshotQuietTimePostSLAFailureInMinutes) {
        this.snapshotQuietTimePostSLAFailureInMinutes = snapshotQuietTimePostSLAFailureInMinutes;
    }

	public int getSnapshotEvaluationIntervalInMinutes() {
		return snapshotEvaluationIntervalInMinutes;
	}

	public void setSnapshotEvaluationIntervalInMinutes(int snapshotEvaluationIntervalInMinutes) {
		this.snapshotEvaluationIntervalInMinutes = snapshotEvaluationIntervalInMinutes;
	}

	public SLA getDefaultBusinessTransactionSLA() {
        return defaultBusinessTransactionSLA;
    }

    public void setDefaultBusinessTransactionSLA(SLA defaultBusinessTransactionSLA) {
        this.defaultBusinessTransactionSLA = defaultBusinessTransactionSLA;
    }

    public ErrorConfiguration getErrorConfig() {
        return errorConfig;
    }

    public void setErrorConfig(ErrorConfiguration errorConfig) {
        this.errorConfig = errorConfig;
    }

    public DotNetErrorConfiguration getDotNetErrorConfig() {
        return dotNetErrorConfig;
    }

    public void setDotNetErrorConfig(DotNetErrorConfiguration dotNetErrorConfig) {
        this.dotNetErrorConfig = dotNetErrorConfig;
    }

    public CallGraphConfiguration getCallGraphConfiguration() {
        return callGraphConfiguration;
    }

    public void setCallGraphConfiguration(CallGraphConfiguration callGraphConfiguration) {
        this.callGraphConfiguration = callGraphConfiguration;
    }

    public CallGraphConfiguration getDotNetCallGraphConfiguration() {
        return dotNetCallGraphConfiguration;
    }

    public void setDotNetCallGraphConfiguration(CallGraphConfiguration dotNetCallGraphConfiguration) {
        this.dotNetCallGraphConfiguration = dotNetCallGraphConfiguration;
    }

    public InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public void setInstrumentationLevel(InstrumentationLevel instrumentationLevel) {
        this.instrumentationLevel = instrumentationLevel;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public void setRuleProcessingEnabled(boolean ruleProcessingEnabled) {
        this.ruleProcessingEnabled = ruleProcessingEnabled;
    }

    public boolean isRuleProcessingEnabled() {
        return ruleProcessingEnabled;
    }

    public BusinessTransactionConfiguration getDefaultTransactionConfiguration() {
        return defaultTransactionConfiguration;
    }

    public void setDefaultTransactionConfiguration(BusinessTransactionConfiguration defaultTransactionConfiguration) {
        this.defaultTransactionConfiguration = defaultTransactionConfiguration;
    }

    public BusinessTransactionConfiguration getDefaultBackgroundTransactionConfiguration() {
		return defaultBackgroundTransactionConfiguration;
	}

	public void setDefaultBackgroundTransactionConfiguration(
			BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration) {
		this.defaultBackgroundTransactionConfiguration = defaultBackgroundTransactionConfiguration;
	}

	/**
	 * Deprecated, but both accessors still read and write stallConfig, so a value set here is
	 * returned unchanged by getStallConfig.
	 */
	@Deprecated
    public void setStallConfig(StallConfiguration stallConfiguration) { this.stallConfig = stallConfiguration;}

    @Deprecated
    public StallConfiguration getStallConfig() { return this.stallConfig; }

    public EUMConfiguration getEumConfiguration() {
        return eumConfiguration;
    }

    public void setEumConfiguration(EUMConfiguration eumConfiguration) {
        this.eumConfiguration = eumConfiguration;
    }

    public CallGraphConfiguration getPhpCallGraphConfiguration() {
        return phpCallGraphConfiguration;
    }

    public void setPhpCallGraphConfiguration(CallGraphConfiguration phpCallGraphConfiguration) {
        this.phpCallGraphConfiguration = phpCallGraphConfiguration;
    }

    public PhpErrorConfiguration getPhpErrorConfiguration() {
        return phpErrorConfiguration;
    }

    public void setPhpErrorConfiguration(PhpErrorConfiguration phpErrorConfiguration) {
        this.phpErrorConfiguration = phpErrorConfiguration;
    }

    public WebserverErrorConfiguration getWebserverErrorConfiguration() {
        return webserverErrorConfiguration;
    }

    public void setWebserverErrorConfiguration(WebserverErrorConfiguration webserverErrorConfiguration) {
        this.webserverErrorConfiguration = webserverErrorConfiguration;
    }

    public CallGraphConfiguration getNodeJsCallGraphConfiguration() {
		return nodeJsCallGraphConfiguration;
	}

	public void setNodeJsCallGraphConfiguration(CallGraphConfiguration nodeJsCallGraphConfiguration) {
		this.nodeJsCallGraphConfiguration = nodeJsCallGraphConfiguration;
	}

	public NodeJsErrorConfiguration getNodeJsErrorConfiguration() {
	        return nodeJsErrorConfiguration;
	}

	public void setNodeJsErrorConfiguration(NodeJsErrorConfiguration nodeJsErrorConfiguration) {
	        this.nodeJsErrorConfiguration = nodeJsErrorConfiguration;
	  }

    public CallGraphConfiguration getPythonCallGraphConfiguration() {
        return pythonCallGraphConfiguration;
    }

    public void setPythonCallGraphConfiguration(CallGraphConfiguration pythonCallGraphConfiguration) {
        this.pythonCallGraphConfiguration = pythonCallGraphConfiguration;
    }

    public CallGraphConfiguration getRubyCallGraphConfiguration() {
        return rubyCallGraphConfiguration;
    }

    public void setRubyCallGraphConfiguration(CallGraphConfiguration rubyCallGraphConfiguration) {
        this.rubyCallGraphConfiguration = rubyCallGraphConfiguration;
    }

    public PythonErrorConfiguration getPythonErrorConfiguration() {
        return pythonErrorConfiguration;
    }

    public void setPythonErrorConfiguration(PythonErrorConfiguration pythonErrorConfiguration) {
        this.pythonErrorConfiguration = pythonErrorConfiguration;
    }

    public RubyErrorConfiguration getRubyErrorConfiguration() {
    	return rubyErrorConfiguration;
    }

    public void setRubyErrorConfiguration(RubyErrorConfiguration rubyErrorConfiguration) {
    	this.rubyErrorConfiguration = rubyErrorConfiguration;
    }

	public long getDataGathererConfigTimestampMillis() {
		return dataGathererConfigTimestampMillis;
	}

	/**
	 * Holds a transient value; set it again after deserialization if it is needed.
	 */
	public void setDataGathererConfigTimestampMillis(long dataGathererConfigTimestampMillis) {
		this.dataGathererConfigTimestampMillis = dataGathererConfigTimestampMillis;
	}
    
    

	public boolean isBtDiscoveryLocked() {
		return btDiscoveryLocked;
	}

	public void setBtDiscoveryLocked(boolean btDiscoveryLocked) {
		this.btDiscoveryLocked = btDiscoveryLocked;
	}

	/**
	 * Returns 15 unless setBtCleanupTimeframeInMinutes has stored another value.
	 */
	public int getBtCleanupTimeframeInMinutes() {
		return btCleanupTimeframeInMinutes;
	}

	/**
	 * Accepts any int, including 0 or a negative number; no bound is enforced here, and the same
	 * holds for the call count threshold.
	 */
	public void setBtCleanupTimeframeInMinutes(int btCleanupTimeframeInMinutes) {
		this.btCleanupTimeframeInMinutes = btCleanupTimeframeInMinutes;
	}

	public int getBtCleanupCallCountThreshold() {
		return btCleanupCallCountThreshold;
	}

	public void setBtCleanupCallCountThreshold(int btCleanupCallCountThreshold) {
		this.btCleanupCallCountThreshold = btCleanupCallCountThreshold;
	}

    public int getBtRetentionPeriodInHours() {
        return btRetentionPeriodInHours;
    }

    /**
     * Stored independently of the cleanup timeframe; no check relates hours of retention to
     * minutes of cleanup.
     */
    public void setBtRetentionPeriodInHours(int btRetentionPeriodInHours) {
        this.btRetentionPeriodInHours = btRetentionPeriodInHours;
    }

	public NameValuePair[] getProperties() {
		return properties;
	}

	/**
	 * Keeps the caller's array reference, so later changes the caller makes to that array show
	 * through getProperties.
	 */
	public void setProperties(NameValuePair[] properties) {
		this.properties = properties;
	}

	public boolean isAsyncActivitySupported() {
		return asyncActivitySupported;
	}

	public void setAsyncActivitySupported(boolean asyncActivitySupported) {
		this.asyncActivitySupported = asyncActivitySupported;
	}

	public boolean isAllAgentsDisabled() {
		return allAgentsDisabled;
	}

	public void setAllAgentsDisabled(boolean allAgentsDisabled) {
		this.allAgentsDisabled = allAgentsDisabled;
	}

}
