/*
 * Declares which web socket API methods get instrumented and with which interceptor, and installs
 * that. The constructor builds the rule set once and wraps it in a RuleSetApplier. applyRules then
 * binds one instance of each of the two interceptors, and only after that applies the rules. Send
 * calls on the four remote endpoint interfaces go to WebSocketExitInterceptor. The remote endpoint
 * getters of the two session interfaces go to WebSocketRemoteEndpointInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * The web socket rules: messages sent through a session's remote endpoint (javax and jakarta
 * APIs) are exit calls to the session's endpoint; the remote endpoints a session hands out are
 * recorded as belonging to it.
 */
public class WebSocketRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebSocketRuleApplier");

    /**
     * Binary names of the nested Basic and Async interfaces, with '$' between the outer and inner
     * type, for both the javax and the jakarta packages.
     */
    static final String[] REMOTE_ENDPOINTS = {
            "javax.websocket.RemoteEndpoint$Basic", "javax.websocket.RemoteEndpoint$Async",
            "jakarta.websocket.RemoteEndpoint$Basic", "jakarta.websocket.RemoteEndpoint$Async"};
    /**
     * Shared by all four remote endpoint rules, so each endpoint interface is matched on the same
     * three send methods.
     */
    static final String[] SEND_METHODS = {"sendText", "sendBinary", "sendObject"};
    static final String[] SESSIONS = {"javax.websocket.Session", "jakarta.websocket.Session"};
    static final String[] REMOTE_METHODS = {"getBasicRemote", "getAsyncRemote"};

    private final RuleSetApplier ruleSetApplier;

    public WebSocketRuleApplier(IBCIEngineService bciEngine)
    {
        // The rule set is fixed at construction; later calls to applyRules reuse it.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, createRules());
    }

    static RuleSet createRules()
    {
        // One rule per interface, each matching every name in its method array: four send rules
        // plus two session rules, so the set holds at most six.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        for (String remoteEndpoint : REMOTE_ENDPOINTS)
        {
            rules.add(new TransformationRule(new MatchInterfaceFilter(remoteEndpoint, SEND_METHODS), WebSocketExitInterceptor.class));
        }
        for (String session : SESSIONS)
        {
            rules.add(new TransformationRule(new MatchInterfaceFilter(session, REMOTE_METHODS), WebSocketRemoteEndpointInterceptor.class));
        }
        return new RuleSet("Web Socket Rules", rules);
    }

    /**
     * Binds the interceptors and applies the rules.
     */
    public void applyRules()
    {
        // A fresh instance of each interceptor is bound on every call, always before the rules are
        // applied.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WebSocketExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WebSocketRemoteEndpointInterceptor());
        ruleSetApplier.applyRules();
    }
}
