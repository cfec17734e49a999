package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps servlet exclude rules that match a class name exactly (EQUALS or INLIST) in a string set
 * for direct lookup and removes them from the rule list.
 */
public class AgentMatchPointDiscoveryConfig extends MatchPointDiscoveryConfig {

	private final transient IADLogger logger;
	/**
	 * The classes of the last rebuild's servlet class-name rules; null when it found none.
	 */
	private transient Set<String> excludedClasses = null;

	public AgentMatchPointDiscoveryConfig(boolean enabled, Object namingScheme,
			ExcludeRule[] excludes, IADLogger logger) {
		super(enabled, namingScheme, excludes);
		this.logger = logger;
		// Runs after super stores the excludes, so its reduced list replaces the one just set.
		buildOptimizedSetForServletClassNameMatch(excludes);
	}

	/**
	 * Overridden to allow optimizing of the excludes.
	 * @param excludes New excludes list.
	 */
	@Override
	public void setExcludes(ExcludeRule[] excludes) {
		super.setExcludes(excludes);
		// Every new excludes list is rebuilt the same way; the reduced list then replaces what
		// super just stored.
		buildOptimizedSetForServletClassNameMatch(excludes);
	}

	public Set<String> getExcludedClasses() {
		return excludedClasses;
	}

	private void buildOptimizedSetForServletClassNameMatch(ExcludeRule[] excludes)
	{
		//If any Servlet
		//ExcludeRule definition contains String classNameMatch as EQUALS
		//then OK to pull it out of the Excludes list and add it to an
		//optimized String Set data structure.
		Set<ExcludeRule> modifiedExcludes = null;
		// Both sets are created lazily, so excludes with no servlet class-name rule leave the list
		// unchanged and no class set.
		Set<String> localExcludedClasses = null;

		if (excludes != null && excludes.length > 0) {
			for (ExcludeRule exclude : excludes) {
				IMatchPointRule matchPointRule = exclude.getMatchPointRule();
				// If it's a servlet match rule
				if (matchPointRule instanceof ServletMatchRule) {
					ServletMatchRule smr = (ServletMatchRule) matchPointRule;
					StringMatch classNameMatch = smr.getClassName();
					if (classNameMatch != null)
					{
						if (localExcludedClasses == null)
						{
							localExcludedClasses = new HashSet<String>();
						}

						if (modifiedExcludes == null) {
							modifiedExcludes = new HashSet<ExcludeRule>();
							// Copied into a set once, on the first class-name rule; the original
							// array is not modified.
							CollectionHelper.addAll(modifiedExcludes, excludes);
						}
						StringMatchType matchType = classNameMatch.getMatchType();
						if (matchType == StringMatchType.EQUALS) {
							localExcludedClasses.add(classNameMatch.getMatchPattern());
							modifiedExcludes.remove(exclude);
						}
						else if (matchType == StringMatchType.INLIST) {
							//If the match type is INLIST, we can completely replace the "excludes" with a "excludeClasses"
							//list
							String[] classNamesList = classNameMatch.getInList();
							// A null in-list throws NullPointerException here.
							for (String className : classNamesList) {
								localExcludedClasses.add(className);
							}
							modifiedExcludes.remove(exclude);
						}
						else {
							// Other match types stay in the rule list and are evaluated the normal
							// way.
							String matchTypeName = EnumHelper.getName(matchType, matchType);
							logger.debug("When building optimized excludes, ignored match type " + matchTypeName + " in exclude rule.");
						}
					}
					else {
						// Check if this is the Java Auto Discovery rule
						if (!smr.isEnabled() && smr.getPriority() == -1) {
							String javaAutoDiscoveryRuleId = smr.getRuleId();
							if (StringOperations.isNotEmpty(javaAutoDiscoveryRuleId)) {
								AgentBusinessTransaction.setJavaAutoDiscoveryRule(smr);
								logger.debug("Found Java Auto Discovery Rule id in Controller config response.");
								//Remove this rule
								if (modifiedExcludes != null)
									modifiedExcludes.remove(exclude);
							}
						}
					}
				}
			}
		}
		if (modifiedExcludes != null) {
			// Built from a set, so duplicate rules collapse and the original order is not kept.
			ExcludeRule[] newExcludes = new ExcludeRule[modifiedExcludes.size()];
			CollectionHelper.addAllToArray(newExcludes, modifiedExcludes);
			super.setExcludes(newExcludes);
		}
		excludedClasses = localExcludedClasses;
	}
}
