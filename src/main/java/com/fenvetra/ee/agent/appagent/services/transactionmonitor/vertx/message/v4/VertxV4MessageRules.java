package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitTypeConfiguration;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Rules of the Vert.x 4 event bus: the consumer entry (MessageConsumerImpl.dispatch), the send
 * and publish exits (sync or async interceptor, as configured), and the reply exit and entry of
 * request/reply exchanges.
 */
public class VertxV4MessageRules implements IRules {
    private static final String RULE_CONTEXT = "Vertx v4 message rules";
    private final RuleSet ruleSet;
    private final boolean isAsync;

    @Inject
    public VertxV4MessageRules(VertxMessageExitTypeConfiguration vertxMessageExitTypeConfiguration) {
        // The exit type is read once; a later change to the configuration does not rebuild the
        // rule set.
        this.isAsync = vertxMessageExitTypeConfiguration.isAsyncEnabled();
        this.ruleSet = createRuleSet();
    }

    public boolean isAsync() {
        return isAsync;
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * This matches the method name exactly, so overloads share the rule but renamed methods do
     * not.
     */
    private static StringMatchBoot equals(String name) {
        return new StringMatchBoot(StringMatchBootType.EQUALS, name);
    }

    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.eventbus.impl.MessageConsumerImpl", equals("dispatch")),
                VertxV4MessageEntryInterceptor.class));
        // The async and sync choices here and for the reply exit below must stay in step with
        // VertxV4MessageRuleApplier.bindInterceptors.
        Class exit = isAsync ? VertxMessageAsyncExitInterceptor.class : VertxMessageExitInterceptor.class;
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.eventbus.impl.EventBusImpl", equals("sendOrPubInternal")), exit));
        Class replyExit = isAsync ? VertxMessageAsyncReplyExitInterceptor.class : VertxV4MessageReplyExitInterceptor.class;
        // This matches reply on any class implementing Message, not on one implementation class.
        rules.add(new TransformationRule(new MatchInterfaceFilter("io.vertx.core.eventbus.Message", equals("reply")), replyExit));
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.eventbus.impl.ReplyHandler", equals("dispatch")),
                VertxV4MessageReplyEntryPointInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
