/*
 * Builds the Netty Async Channel rule set of two transformation rules used by
 * NettyDatastaxRuleApplier. One rule matches flush on the Datastax driver Connection class with
 * the in-process producer interceptor. The other matches write on Netty's AbstractChannel with the
 * in-process consumer interceptor. Each rule pairs a class-and-method filter with a custom
 * activity context that carries a data-gatherer config and a flag for applying instrumentation at
 * method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class NettyDatastaxRules implements IRules {

	private static final String RULE_CONTEXT_NETTY_ASYNC_CHANNEL = "Netty Async Channel";
	

	@Override
	public RuleSet getRuleSet() {
		// A new RuleSet and new rules are built on every call.
		return new RuleSet(RULE_CONTEXT_NETTY_ASYNC_CHANNEL, createNettyRules());
	}

	private Set<TransformationRule> createNettyRules(){
	    Set<TransformationRule> rules = new HashSet<>();
        String className = "com.datastax.driver.core.Connection";
        String methodName = "flush";
        // Flush uses the this/request gatherer config and passes false for applying
        // instrumentation on method end.
        TransformationRule rule = createRule(className, methodName, ActivityInProcessProducerInterceptor.class, createFlushItemMIDGConfig(), false);
        rules.add(rule);

        String className1 = "io.netty.channel.AbstractChannel";
        String methodName1 = "write";
        // Write goes through createProducerRule, which passes true for method end, together with
        // the ActivityInProcessConsumerInterceptor class and the this-only gatherer config.
        TransformationRule rule1 = createProducerRule(className1, methodName1, createFirstParamMIDGConfig(), ActivityInProcessConsumerInterceptor.class);
        rules.add(rule1);
        return rules;
    }

    private TransformationRule createProducerRule(final String className, final String methodName, final MethodInvocationDataGathererConfig dataGathererConfig, Class<? extends AMethodInterceptor> producerClass) {
	    return createRule(className, methodName, producerClass, dataGathererConfig, true);
    }

    private TransformationRule createRule(final String className, final String methodName, final Class<? extends AMethodInterceptor> interceptor, final MethodInvocationDataGathererConfig dataGathererConfig, final boolean applyInstrumentationOnMethodEnd) {
        // The method name must equal the given one exactly, and the class is matched by
        // MatchClassNameFilter using the given name.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(
                StringMatchBootType.EQUALS, methodName));

        // The second createCustomActivityContext argument is fixed to false and the last to null
        // for both rules; only the gatherer config and the method-end flag vary.
        TransformationRule rule =
                new TransformationRule(
                        classNameFilter,
                        interceptor,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, applyInstrumentationOnMethodEnd, null));

        return rule;
    }


    /**
     * Both configs use position 0 and differ only in the name arrays passed: two entries here and
     * one below.
     */
    private static MethodInvocationDataGathererConfig createFlushItemMIDGConfig()
    {
        return MIDCUtils.createPositionDataGathererConfig(new String[] {"this", "request"}, 0);
    }
    private MethodInvocationDataGathererConfig createFirstParamMIDGConfig()
    {
        return MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
    }
}
