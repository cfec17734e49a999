package com.fenvetra.ee.agent.appagent.services.transactionmonitor.elastic;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EntitlementGrantingRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Early rule applier that builds one rule set for Elasticsearch and hands it to the bytecode
 * engine when started; init must run before start, or start applies the field's initial empty set.
 */
public class ElasticsearchRuleApplier implements IEarlyRuleApplier {

	private static final String ENTITLEMENT_CHECKING_CLASS = "org.elasticsearch.entitlement.runtime.policy.PolicyManager";
	private static final MethodInfo ENTITLEMENT_CHECKING_METHOD = new MethodInfo("isTriviallyAllowed", "boolean", new String[]{"java.lang.Class"});

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ElasticsearchRuleApplier");

	private Set<AClassTransformationRule> rules = new HashSet<AClassTransformationRule>();

	/**
	 * Targets PolicyManager.isTriviallyAllowed(Class) returning boolean; the class name and
	 * signature must match exactly or the filter finds nothing.
	 */
	private void addEntitlementRule(Set<AClassTransformationRule> rules) {
		AClassTransformationRule rule = new EntitlementGrantingRule(new MatchClassNameFilter(ENTITLEMENT_CHECKING_CLASS, ENTITLEMENT_CHECKING_METHOD),1);
		rules.add(rule);
	}


	public void init(IServiceConfig serviceConfig) {
		// A fresh set on each init keeps a repeated init from holding duplicate or stale rules.
		this.rules = new HashSet<AClassTransformationRule>();
		addEntitlementRule(this.rules);
	}

    public void start(IBCIEngineService bciEngine) {
        // Rules are applied once per start call; calling start again applies the same set again.
        RuleSetApplier ruleSetApplier = new RuleSetApplier(logger, bciEngine, new RuleSet("Elasticsearch Rules",this.rules));
        ruleSetApplier.applyRules();
    }
}
