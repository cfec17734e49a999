/*
 * Names business transactions for WebSocket message handling. Each matched call resolves to a
 * transaction named "WebSocket." followed by the endpoint registered for the invoked listener,
 * with a placeholder when none is known. Every resolution carries the same agent-local custom
 * match point definition, built lazily: a POJO rule for onMessage methods on classes annotated
 * with javax.websocket.server.ServerEndpoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

import java.util.Collections;

public class WebSocketTransactionAcceptor extends POJOTransactionAcceptor {

	/**
	 * The definition is built on first use by getEntryPointDefinition and reused after that.
	 */
	private CustomMatchPointDefinition definition;

	public WebSocketTransactionAcceptor(ITransactionMonitor transactionMonitor) {
		super(transactionMonitor);
	}

	@Override
	protected ResolvedTransaction identifyCustomBusinessTransaction(IMatchPointPayload matchPointPayload,
			int transformationId, ITransactionMonitor txMonitor, IConfigHolder entryPointDelegate) {
		// The cast assumes a BasicMatchPointPayload; any other payload type throws
		// ClassCastException.
		BasicMatchPointPayload basicPayload = (BasicMatchPointPayload) matchPointPayload;
		Object listener = basicPayload.getMethodEnv().getInvokedObject();
		String endpoint = WebSocketSessions.getEndpointForMessageListener(listener);
		// For example, a listener registered for "/chat" gives "WebSocket./chat", and an
		// unregistered one gives "WebSocket.<Unknown endpoint>".
		if (endpoint == null) {
			endpoint = "<Unknown endpoint>";
		}

		// The set of matched definitions starts empty; the chosen definition is attached
		// separately, two steps below.
		ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.<CustomMatchPointDefinition>emptySet());

		resolvedTransaction.setMatchingNames(Collections.singleton("WebSocket." + endpoint));
		resolvedTransaction.setMatchedCustomMatchPointDefinition(getEntryPointDefinition());
		return resolvedTransaction;
	}

	private CustomMatchPointDefinition getEntryPointDefinition() {
		// The null check means the rule is built once, so all resolved transactions share one
		// definition object.
		if (definition == null) {
			POJOMatchRule matchRule = new POJOMatchRule();
			matchRule.setEnabled(true);
			matchRule.setMatchClassType(POJOMatchType.HAS_CLASS_ANNOTATION);
			matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS,
					"javax.websocket.server.ServerEndpoint"));
			matchRule.setDisplayName("WebSocket");

			matchRule.setMethodMatch(new StringMatch[] {
					new StringMatch(StringMatchType.EQUALS, "onMessage")
			});
			SplitConfig annotationSplit = new SplitConfig();
			// The expression reads the value of the first declared annotation on the invoked
			// class.
			annotationSplit.setSplitOperation("getClass().getDeclaredAnnotations().[0].value");
			annotationSplit.setSplitOperationType(2);
			matchRule.setSplitConfig(new SplitConfig[] {
					annotationSplit
			});

			definition = new CustomMatchPointDefinition();
			definition.setEntryPointTypeString("POJO");
			definition.setAgentType(AgentType.APP_AGENT);
			definition.setBusinessTransactionName("WebSocket");
			definition.setMatchPointRule(matchRule);
			// The definition is marked as local to the agent rather than received from the
			// controller configuration.
			definition.setLocalToAgent();
		}

		return definition;
	}
}
