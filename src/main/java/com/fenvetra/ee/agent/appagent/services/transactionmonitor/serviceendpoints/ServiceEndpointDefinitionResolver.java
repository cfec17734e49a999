/*
 * Turns a match of the configured custom service endpoint rules into a ServiceEndpoint, or returns
 * null when nothing usable matches. TransactionResolver.resolveCustomTransaction evaluates the
 * rules as non-transient service-endpoint matches, and the matched definition then decides the
 * name. For the four discovery entry point types the name comes from the names matched at runtime;
 * otherwise it is the definition's own configured name.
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
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Set;

/**
 * Resolves a service endpoint from the custom match point definitions of the service endpoint configuration.
 **/
public class ServiceEndpointDefinitionResolver implements IServiceEndpointResolver {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServiceEndpointDefinitionResolver");

	@Override
	public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate, ITransactionAcceptor transactionAcceptor, ITransactionMonitor transactionMonitor, int transformationId) {
		// These fixed flags mean the match is never transient and is always treated as a service
		// endpoint; the configuration's enabled flag is passed along with them.
		final boolean isTransient = false;
		final boolean isServiceEndpoint = true;
		
		List<CustomMatchPointDefinition> customRuleset = sepConfiguration.getCustomMatchPointDefinitions();
        // The caller's transformationId is passed unchanged, unlike the exclude resolver, which
        // substitutes -1.
        ResolvedTransaction resolvedTransaction = TransactionResolver.resolveCustomTransaction(customRuleset, matchPointPayload, ruleMatcher, transformationId, transactionMonitor, isTransient, isServiceEndpoint, sepConfiguration.isEnabled());
        
        // Creates the ServiceEndpoint from the resolved Transaction
        final ServiceEndpoint serviceEndpoint = createServiceEndpointWithResolvedTransaction(resolvedTransaction);
        if(serviceEndpoint != null){
        	return serviceEndpoint;
        } else {
        	return null;
        } 
     }

	private ServiceEndpoint createServiceEndpointWithResolvedTransaction(ResolvedTransaction resolvedTransaction) {
		// A null result and the shared CONSTANT_TX sentinel, compared by reference, both mean no
		// endpoint.
		if( null == resolvedTransaction || TransactionResolver.CONSTANT_TX == resolvedTransaction) return null;
		logger.debugParams("Resolved SEP = {}", new Object[]{resolvedTransaction});
		// The matched definition and its entry point type string are dereferenced without a check,
		// so any resolved transaction that reaches this point must carry both.
		CustomMatchPointDefinition matchedDefinition = resolvedTransaction.getMatchedCustomMatchPointDefinition();
		String sepEntryPointType = matchedDefinition.getEntryPointTypeString();
		Set<String> matchingNames = resolvedTransaction.getMatchingNames();

		// Example: a SERVLET rule whose matching names are {"/orders"} yields an endpoint named
		// /orders. A SERVLET rule with no matching names drops to the else branch and uses the
		// definition's name instead.
		if (isNamedFromDiscoveryRule(sepEntryPointType) && matchingNames != null && !matchingNames.isEmpty()) { //SEP Rule is a Discovery Rule and matches some SEP

			// -- ENTRY POINT RULE --
			final ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
			// When there are several matching names, the one taken is whichever the set's iterator
			// returns first, so the choice depends on that set's ordering.
			return new ServiceEndpoint(matchingNames.iterator().next(), sepType);
		} else { // BT/SEP Rule
			final ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
			// Without a non-empty definition name, the method falls through to return null rather
			// than an unnamed endpoint.
			if (StringOperations.isNotEmpty(matchedDefinition.getName())) {
				return new ServiceEndpoint(matchedDefinition.getName(), sepType);
			}
		}
		return null;
	}

	private boolean isNamedFromDiscoveryRule(String entryPointType) {
		// Exact, case-sensitive comparison against four type strings. Any other type, including
		// lowercase spellings, is handled as a plain rule.
		return entryPointType.equals("SERVLET") || entryPointType.equals("ASP_DOTNET") || entryPointType.equals("POJO") || entryPointType.equals("POCO");
	}
	
	
}
