/*
 * Drives POJO entry-point detection for the transaction monitor. Built-in local rule groups for
 * the enabled frameworks are merged into the transaction match-point config, and the result goes
 * to a POJORuleApplier that installs the rules. init loads the groups, subscribes to the
 * framework-support property and enables every framework. configure picks groups according to
 * frameworksEnabled and reapplies the rules unless the agent is still in premain. A
 * framework-support change rebuilds that list and reruns configure with the last configuration,
 * and the reconfigure and transient-BT callbacks touch the applier only once the delegate has
 * started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv.JakartaBeanValidationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalRuleGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalRuleGroupManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointPOJOConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.pojo.POJOMatchRuleParser;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per Dagger component, so frameworksEnabled and entryPointConfiguration are shared
 * by every caller that reaches it.
 */
@Singleton
public class POJOEntryPointDelegate
	extends AJavaEntryPointDelegate
	implements IServicePropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJOEntryPointDelegate");
	private static final String FRAMEWORK_SUPPORT = "framework-support";

	private final LocalRuleGroupManager groupManager;
	/**
	 * Holds ALL, NONE or specific framework values. init and servicePropertyChanged each leave at
	 * least one entry, and configure relies on that.
	 */
	private List<POJOFramework> frameworksEnabled;
	/**
	 * Last configuration given to configure. It stays null until then, so a property change before
	 * that point only updates the framework list.
	 */
	private IEntryPointConfiguration entryPointConfiguration;
	private POJORuleApplier pojoRuleApplier;
	private POJONamingSchemeParser pojoNamingSchemeParser;
    private JakartaBeanValidationRuleApplier jakartaBeanValidationRuleApplier;

    @Inject
	public POJOEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService,
								  POJORuleApplier pojoRuleApplier, POJONamingSchemeParser pojoNamingSchemeParser,
                                  JakartaBeanValidationRuleApplier jakartaBeanValidationRuleApplier) {
		// The service arrives as a Lazy, so it is not resolved until the first get call, which
		// happens in initTransactionAcceptor.
		super(transactionMonitoringService);

		this.pojoRuleApplier = pojoRuleApplier;
		this.groupManager = new LocalRuleGroupManager();
		this.frameworksEnabled = new ArrayList<POJOFramework>();
		// Gives the inherited holder a POJO-specific endpoint configuration before any configure
		// or reconfigure call reads it.
		this.serviceEndPointConfiguration.set(new ServiceEndPointPOJOConfiguration());
		this.pojoNamingSchemeParser = pojoNamingSchemeParser;
		this.jakartaBeanValidationRuleApplier = jakartaBeanValidationRuleApplier;
	}

	@Override
	protected String getEntryPointTagName() {
		return "pojo-entry-points";
	}

	@Override
	protected IMatchPointRuleParser getMatchRuleParser() {
		return new POJOMatchRuleParser();
	}

	@Override
	public INamingSchemeParser getNamingSchemeParser() {
		return pojoNamingSchemeParser;
	}

	@Override
	protected void initTransactionAcceptor() {
		// The first call here resolves the lazy TransactionMonitoringService.
		txAcceptor.set( new POJOTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance()));
	}

	@Override
	public void init(
		IServiceConfig serviceConfig, IConfigManager configManager) {

		// Groups must be loaded before configure looks them up by name.
		groupManager.initRules();

		String[] propertyNames = {FRAMEWORK_SUPPORT};
		configManager.registerConfigPropertyChangeListener(
			"TransactionMonitoringService", propertyNames, this);

		// Until framework-support is first changed, every local rule group is enabled.
		frameworksEnabled.clear();
		frameworksEnabled.add(POJOFramework.ALL);
        jakartaBeanValidationRuleApplier.bindInterceptors();
	}

	@Override
	protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
			ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig,
			ServiceEndPointConfiguration serviceEndPointConfiguration) {
		// The applier must receive the engine, snapshot service and configs before applyRules can
		// install anything.
		pojoRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig,
				serviceEndPointConfiguration);
		pojoRuleApplier.applyRules();
	}

	@Override
	public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
		super.reconfigure(configuration);
		// Before start, only the superclass state changes and the applier is left untouched.
		if (isStarted()) {
			pojoRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
		super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
		if (isStarted()) {
			pojoRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
		super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
		if (isStarted()) {
			pojoRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public boolean isServiceEndpointAutoDiscoveryApplicable() {
		return false;
	}

	@Override
	public void onTransientBTConfigChange(TransactionMatchPointConfig config) {
		if (isStarted()) {
			pojoRuleApplier.setTransientBTMatchPointConfig(config);
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public void onTransientBTSessionEnd() {
		if (isStarted()) {
			// Clearing the transient config reapplies the rules right away.
			pojoRuleApplier.setTransientBTMatchPointConfig(null);
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public synchronized void configure(IEntryPointConfiguration configuration) {
		entryPointConfiguration = configuration;
		super.configure(configuration);

		Collection<LocalRuleGroup> localGroups = null;
		// ALL or NONE ends the scan at once. ALL selects every loaded group and NONE selects none.
		for (POJOFramework framework : frameworksEnabled) {
			if (framework == POJOFramework.ALL) {
				localGroups = groupManager.getAllGroups();
				break;
			}
			if (framework == POJOFramework.NONE) {
				localGroups = new ArrayList<LocalRuleGroup>();
				break;
			}

			localGroups = new ArrayList<LocalRuleGroup>();
			// A framework value is a comma-separated list of group names. For example, "x,y" looks
			// up group "x" and then group "y", and a name with no loaded group is skipped.
			StringTokenizer st = new StringTokenizer(framework.getValue(), ",");
			while (st.hasMoreTokens()) {
				String token  = st.nextToken();
				LocalRuleGroup group = groupManager.getGroup(token);
				if (group != null)
					localGroups.add(group);
			}
		}

		// When the transaction config is null, the selected groups add nothing, but the null
		// config is still stored below.
		TransactionMatchPointConfig config = getTransactionConfig();
		for (LocalRuleGroup group : localGroups) {
			for (CustomMatchPointDefinition definition : group.getRules()) {
				if (config != null)
					config.addCustomMatchPointDefinition(definition);
			}
		}

        this.transactionMatchPointConfig.set(config);
        // Runs after the merged config is stored, so detection setup sees the added custom match
        // points.
        super.configureDetection();

        // While the agent is still in premain, the config is only stored here. Rules are applied
        // when _start runs.
        if (!AgentProperties.getInstance().isInPreMain()) {
            pojoRuleApplier.setTransactionMatchPointConfig(config);
			pojoRuleApplier.applyRules();
		}
	}

	/**
	 * Nothing to release here. The applier and groups stay as they are.
	 */
	@Override
	public void stop() {
	}

	@Override
	public synchronized void servicePropertyChanged(String serviceName,
			String propertyName, String newPropertyValue) {
		// Only framework-support is registered in init. Any other property name is ignored.
		if (propertyName.equals(FRAMEWORK_SUPPORT)) {
			frameworksEnabled.clear();

			// Tokens are passed to getEnumValue exactly as split, with no trimming. For example,
			// "a,bogus" with no match for "bogus" logs one warning and keeps only a.
			String[] tokens = newPropertyValue.split(",");
			for (String token : tokens) {
				POJOFramework framework = POJOFramework.getEnumValue(token);
				if (framework == null) {
					logger.warn("Failed to find POJO framework: " + token);
				} else {
					frameworksEnabled.add(framework);
				}
			}

			// If every token is unknown, NONE is stored, so configure then adds no local groups.
			if (frameworksEnabled.size() == 0) {
				frameworksEnabled.add(POJOFramework.NONE);
			}

			// Without an earlier configuration, the new list takes effect at the first configure
			// call.
			if (entryPointConfiguration != null) {
				configure(entryPointConfiguration);
			}
		}
	}

}
