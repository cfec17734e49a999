package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of WSO2 (Synapse pass-through on Netty 4): the entry where the source handler reads a request and its completion and status code, and the exit where the target handler writes a request, with its async start and end and the response thread.
 */
public class WSO2HttpRules implements IRules {
    private static final String RULE_CONTEXT = "WSO2 HTTP Rules";
    private final RuleSet ruleSet;

    public WSO2HttpRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // The rules go into a HashSet, so adding two equal rules would keep only one of them.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // entry
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.listener.SourceHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "channelRead")), WSO2HttpEntryInterceptor.class));
        // completion
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.listener.SourceHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "channelInactive")), WSO2AsyncEntryCompletionInterceptor.class));
        // status code
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.message.HttpCarbonMessage", new StringMatchBoot(StringMatchBootType.EQUALS, "setHttpStatusCode")), WSO2HttpErrorCodeInterceptor.class));
        // exit
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.sender.TargetHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "writeOutboundRequest")), WSO2HttpExitInterceptor.class));
        // This rule and the one above match the same method, so both the exit and the async start
        // interceptors run on writeOutboundRequest.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.sender.TargetHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "writeOutboundRequest")), WSO2HttpExitStartInterceptor.class));
        // async end
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.sender.TargetHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "channelRead")), WSO2HttpExitEndInterceptor.class));
        // This rule and the one above share channelRead on TargetHandler, so the exit end and the
        // consumer interceptors run on the same call.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.sender.TargetHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "channelRead")), WSO2ConsumerInterceptor.class));
        // RULE_CONTEXT names this set of rules as a whole.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
