package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of RxJava 1 and 2 and Reactive Streams: the transaction that subscribes is handed over to the threads that deliver the items.
 */
public class RxJavaRules implements IRules {
    private static final String RULE_CONTEXT = "RxJava Rules";
    private final RuleSet ruleSet;

    public RxJavaRules() {
        // The rule set is built once per instance and then returned unchanged by getRuleSet.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * Producer rules hook the subscribing call (subscribeActual, subscribe), and consumer rules
     * hook the methods that deliver signals. RxJava 1 gets only a consumer rule on onNext. Every
     * method name is matched with EQUALS, so only that exact name is instrumented.
     */
    private RuleSet createRuleSet() {
        // This is a set, so the order in which rules are added carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // RxJava 2
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("io.reactivex.Observable", new StringMatchBoot(StringMatchBootType.EQUALS, "subscribeActual")), RxJava2ProducerInterceptor.class));
        // The producer rule above uses a super-class filter because Observable is a class.
        // Observer is an interface, so an interface filter is used here.
        rules.add(new TransformationRule(new MatchInterfaceFilter("io.reactivex.Observer", new StringMatchBoot(StringMatchBootType.EQUALS, "onNext")), RxJava2ConsumerInterceptor.class));
        // RxJava 1
        rules.add(new TransformationRule(new MatchInterfaceFilter("rx.Observer", new StringMatchBoot(StringMatchBootType.EQUALS, "onNext")), RxJavaSubscriptionInterceptor.class));
        // Reactive Streams
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.reactivestreams.Publisher", new StringMatchBoot(StringMatchBootType.EQUALS, "subscribe")), ReactiveStreamsProducerInterceptor.class));
        // A Subscriber gets one rule per signal, each bound to the same consumer interceptor. This
        // way completion and errors are also seen in the subscribing transaction, not only items.
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.reactivestreams.Subscriber", new StringMatchBoot(StringMatchBootType.EQUALS, "onNext")), ReactiveStreamsConsumerInterceptor.class));
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.reactivestreams.Subscriber", new StringMatchBoot(StringMatchBootType.EQUALS, "onComplete")), ReactiveStreamsConsumerInterceptor.class));
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.reactivestreams.Subscriber", new StringMatchBoot(StringMatchBootType.EQUALS, "onError")), ReactiveStreamsConsumerInterceptor.class));
        // The context string names this set of rules when it is applied or removed.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
