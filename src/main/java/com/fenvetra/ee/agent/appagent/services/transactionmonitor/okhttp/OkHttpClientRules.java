/*
 * Declares the bytecode-instrumentation rules for OkHttp clients: each rule pairs a method filter
 * with the interceptor class to attach. The whole set is built once in the constructor and handed
 * out unchanged by getRuleSet. Synchronous calls are covered by execute() on the v2 Call class and
 * on the okhttp3.Call interface, and v2 correlation by the HttpEngine constructor. Asynchronous
 * calls are covered by enqueue(Callback) on okhttp3.Call, paired with onResponse and onFailure on
 * okhttp3.Callback. The set also carries one rule for execute on the OpenAI service class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configurations for OkHttp related Exit Points : used by both 2.0 and 3.0
 */

@Singleton
public class OkHttpClientRules implements IRules
{

    /**
     * Built once at construction; every getRuleSet call returns this same instance.
     */
    private final RuleSet ruleSet;

    @Inject
    public OkHttpClientRules() {
        this.ruleSet = createRules();
    }

    /**
     * This method creates rule set of the filter method pair to the interceptor.
     * @return ruleset
     */
    private RuleSet createRules()
    {
        // Attach OkHttpResponseTimeInterceptor to execute() of Call --> The implementation of Call interface changes in OkHttp v2 and v3
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Method names are matched with EQUALS, so only methods named exactly execute qualify; the
        // HttpEngine rule below uses the same exact match on the constructor name <init>.
        MatchClassNameFilter mcnf = new MatchClassNameFilter("com.squareup.okhttp.Call", new StringMatchBoot(StringMatchBootType.EQUALS, "execute"));
        rules.add(new TransformationRule(mcnf, OkHttpResponseTimeInterceptor.class));

        // Attach OkHttpTransactionDecorator to <init> of HttpEngine
        mcnf = new MatchClassNameFilter("com.squareup.okhttp.internal.http.HttpEngine", new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
        // The correlation decorator sits on the HttpEngine constructor, separate from the timing
        // interceptor on Call.execute, because OkHttpResponseTimeInterceptor offers no header
        // carrier.
        rules.add(new TransformationRule(mcnf, OkHttpTransactionDecorator.class));

        // This filter might match to more than one impl. which is a sub-class of Call
        MatchInterfaceFilter mif = new MatchInterfaceFilter("okhttp3.Call", new StringMatchBoot(StringMatchBootType.EQUALS, "execute"));
        rules.add(new TransformationRule(mif, OkHttpV3And4ExitPointInterceptor.class));

        mcnf =new MatchClassNameFilter("com.theokanning.openai.service.OpenAiService", new StringMatchBoot(StringMatchBootType.EQUALS, "execute"));
        rules.add(new TransformationRule(mcnf, OpenAIExitInterceptor.class));

        // enqueue is matched only with a single okhttp3.Callback parameter. The same filter object
        // is reused for the next three rules, so all three interceptors attach to that one method.
        MethodInfo methodInfo = new MethodInfo("enqueue", new String[] { "okhttp3.Callback" });

        MatchInterfaceFilter miFilter = new MatchInterfaceFilter("okhttp3.Call", methodInfo);
        rules.add(new TransformationRule(miFilter, OkHttpV3And4AsyncExitPointInterceptor.class));

        rules.add(new TransformationRule(miFilter, OkHttpV3AndV4AsyncExitStartInterceptor.class));

        //initiating exit call
        String[] paramTypes = new String[1];
        // A one-element type array holding "this" is passed to MIDCUtils to build the data
        // gatherer config for the producer activity context.
        paramTypes[0] = "this";

        MethodInvocationDataGathererConfig invokeDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(paramTypes);
        CustomActivityContext customActivityContext = CustomActivityContextHelper.createCustomActivityContext(invokeDataGathererConfig,
                true, true, null);

        // The producer context on enqueue and the consumer contexts on the callback methods are
        // built from different gatherer configs and differ in the second boolean flag: true here,
        // false for the consumers.
        rules.add(new TransformationRule(miFilter, ActivityInProcessProducerInterceptor.class, customActivityContext));

        //async exit end
        methodInfo = new MethodInfo("onResponse", new String[] { "okhttp3.Call", "okhttp3.Response" });
        // miFilter is reassigned here, so the enqueue rules above keep their own filter object.
        // The onResponse rules use a filter on okhttp3.Callback with (Call, Response) parameters.
        miFilter = new MatchInterfaceFilter("okhttp3.Callback", methodInfo);
        rules.add(new TransformationRule(miFilter, OkHttpV3AndV4AsyncExitEndInterceptor.class));

        // A fresh config built from "this" and position 0 for the onResponse consumer; onFailure
        // below builds its own identical one rather than sharing it.
        MethodInvocationDataGathererConfig parameterConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);

        customActivityContext = CustomActivityContextHelper.createCustomActivityContext(parameterConfig, true, false, null);

        rules.add(new TransformationRule(miFilter, ActivityInProcessConsumerInterceptor.class, customActivityContext));

        //async exit end
        methodInfo = new MethodInfo("onFailure", new String[] { "okhttp3.Call", "java.io.IOException" });
        miFilter = new MatchInterfaceFilter("okhttp3.Callback", methodInfo);
        // onFailure gets the same pair of async-end and consumer interceptors as onResponse, so
        // both callback outcomes are instrumented alike.
        rules.add(new TransformationRule(miFilter, OkHttpV3AndV4AsyncExitEndInterceptor.class));

        parameterConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);

        customActivityContext = CustomActivityContextHelper.createCustomActivityContext(parameterConfig, true, false, null);
        rules.add(new TransformationRule(miFilter, ActivityInProcessConsumerInterceptor.class, customActivityContext));

        // Rules are collected in a HashSet, so the order in which they are added here is not kept.
        return new RuleSet("OkHttp Client rules", rules);
    }

    @Override
    public RuleSet getRuleSet()
    {
        return ruleSet;
    }
}
