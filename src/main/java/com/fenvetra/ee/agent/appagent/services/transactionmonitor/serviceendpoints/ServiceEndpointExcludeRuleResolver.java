/*
 * Checks the configured service endpoint exclude definitions against the current match point. When
 * one matches, it returns a ServiceEndpoint built with true as the third constructor argument. It
 * returns null when there are no exclude definitions or when nothing matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

/**
* Checks the txRule to see if the transaction represented by the method transform matches an exclude rule
**/
public class ServiceEndpointExcludeRuleResolver implements IServiceEndpointResolver {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServiceEndpointExcludeRuleResolver");

	@Override
	public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate, ITransactionAcceptor transactionAcceptor, ITransactionMonitor transactionMonitor, int transformationId) {
		final boolean isTransient = false;
		final boolean isServiceEndpoint = true;
		
		List<CustomMatchPointDefinition> customRuleset = sepConfiguration.getServiceEndpointExcludedDefinitions();
		
		// A null or empty exclude list returns at once, so the resolver is never invoked with an
		// empty rule set.
		if (customRuleset == null || customRuleset.isEmpty()) return null;
		
		// Exclusion matching passes -1 in place of the caller's transformationId, which this
		// method never uses.
		final int transformationIdForExclusion = -1;
		
		ResolvedTransaction resolvedTransaction = TransactionResolver.resolveCustomTransaction(customRuleset, matchPointPayload, ruleMatcher, transformationIdForExclusion, transactionMonitor, isTransient, isServiceEndpoint, sepConfiguration.isEnabled());

		// The same null and CONSTANT_TX reference check as in the definition resolver decides that
		// nothing was excluded.
		if( null == resolvedTransaction || TransactionResolver.CONSTANT_TX == resolvedTransaction ) return null;
		
		// The guard keeps the string concatenation from running when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Excluded Service Endpoint = " + resolvedTransaction);
		}
		
		CustomMatchPointDefinition matchedDefinition = resolvedTransaction.getMatchedCustomMatchPointDefinition();
		String sepEntryPointType = matchedDefinition.getEntryPointTypeString();
		final ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
		// Unlike the definition resolver, this takes the name straight from the definition without
		// an emptiness check and never consults matching names, so discovery-type exclude rules
		// still yield the definition's name.
		return new ServiceEndpoint(matchedDefinition.getName(), sepType ,true);
	}
}
