/*
 * Builds the bytecode-instrumentation rules for Undertow's HTTP and AJP request paths and hands
 * them, as one RuleSet, to a RuleSetApplier bound to the given BCI engine. The rules mark the
 * entry at Connectors.executeRootHandler and flag a possible async hand-off at
 * HttpServerExchange.dispatch. They mark completion and the error code when the response sink
 * conduit is created or the AJP header is processed. A producer activity on dispatch and consumer
 * activities on the two response points link the dispatching side to the side that writes the
 * response, each validated against HttpServerExchange. The rule set is fixed at construction;
 * applyRules installs it and bindInterceptors registers injector-supplied interceptor instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UndertowRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.UndertowRuleApplier");
    private final RuleSetApplier ruleSetApplier;
    private final RuleSet undertowRules;


    /**
     * The rule set is built first because the applier takes it as an argument;
     * createUndertowHttpRules is protected and called from here, so an override runs before any
     * subclass field is initialized.
     */
    public UndertowRuleApplier(IBCIEngineService bciEngine) {
        this.undertowRules = createUndertowHttpRules();
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, undertowRules);
    }

    /**
     * Adds eight rules to the caller's set. Three target the same createSinkConduit method, two
     * target processAJPHeader and two target dispatch, so one method can carry several
     * interceptors, each added as its own rule.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.Connectors");
        // Parameter types are given in full, so only the executeRootHandler(HttpHandler,
        // HttpServerExchange) signature matches.
        MethodInfo methodInfo = new MethodInfo("executeRootHandler", new String[]{"io.undertow.server.HttpHandler", "io.undertow.server.HttpServerExchange"});
        MatchClassNameFilter filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        TransformationRule rule = new TransformationRule(filter, UndertowEntryPointInterceptor.class);
        rules.add(rule);

        // Add a rule for end of the BT to start marking if its going to be async.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.HttpServerExchange");
        // A name matcher rather than a MethodInfo, so every overload of dispatch on
        // HttpServerExchange matches.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "dispatch");
        filter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(filter, UndertowAsyncEntryMarkerInterceptor.class);
        rules.add(rule);

        // Add a rule for end of the BT
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.protocol.http.HttpTransferEncoding");
        methodInfo = new MethodInfo("createSinkConduit", new String[]{"io.undertow.server.HttpServerExchange"});
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(filter, UndertowAsyncEntryCompletionInterceptor.class);
        rules.add(rule);

        // Add a rule for end of the BT
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.protocol.http.HttpTransferEncoding");
        methodInfo = new MethodInfo("createSinkConduit", new String[]{"io.undertow.server.HttpServerExchange"});
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(filter, UndertowHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // Add Undertow exit point rule
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.HttpServerExchange");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "dispatch");
        filter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        // Gathers the invoked object ("this"), which here is the exchange being dispatched; the
        // validator built from the same config checks it against HttpServerExchange.
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        ValidatorConfig validatorConfig = getHttpExchangeValidatorConfig(methodInvocationDataGathererConfig);
        rule = new TransformationRule(filter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, validatorConfig));
        rules.add(rule);

        // Add Undertow Exit point rule marked by client flush.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.protocol.http.HttpTransferEncoding");
        methodInfo = new MethodInfo("createSinkConduit", new String[]{"io.undertow.server.HttpServerExchange"});
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        // Reads argument position 0, which per the signature above is the HttpServerExchange
        // passed to createSinkConduit, so producer and consumer both gather an HttpServerExchange.
        methodInvocationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        validatorConfig = getHttpExchangeValidatorConfig(methodInvocationDataGathererConfig);
        rule = new TransformationRule(filter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, validatorConfig));
        rules.add(rule);

        // Add Rule to mark async complete for AJP protocol.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.protocol.ajp.AjpServerResponseConduit");
        // An empty parameter list matches only the no-argument processAJPHeader.
        methodInfo = new MethodInfo("processAJPHeader", Collections.<String>emptyList());
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(filter, UndertowAsyncAjpEntryCompletionInterceptor.class);
        rules.add(rule);

        // Add Rule to mark transaction exit for AJP protocol.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.protocol.ajp.AjpServerResponseConduit");
        methodInfo = new MethodInfo("processAJPHeader", Collections.<String>emptyList());
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        // processAJPHeader takes no arguments, so the exchange is gathered as "exchange" from the
        // invoked conduit instead of from a parameter position.
        methodInvocationDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"exchange"});
        validatorConfig = getHttpExchangeValidatorConfig(methodInvocationDataGathererConfig);
        rule = new TransformationRule(filter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, validatorConfig));
        rules.add(rule);
    }

    protected RuleSet createUndertowHttpRules() {

        // A HashSet, so the iteration order of the rules is unspecified and rules that compare
        // equal collapse into one.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addHttpEntryRules(rules);
        return new RuleSet("Undertow Rules", rules);
    }

    public void applyRules() {
        // Delegates to the applier built in the constructor from the Undertow rule set and the BCI
        // engine.
        ruleSetApplier.applyRules();
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // If the injector is null the method returns without binding any interceptor and without
        // raising an error.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncAjpEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncEntryMarkerInterceptor());
        }
    }

    /**
     * Builds a validator with one class condition: the value gathered by the given config must
     * match HttpServerExchange. Each activity rule passes its own gatherer, so the check applies
     * to "this", argument 0 or the "exchange" expression as configured.
     */
    private ValidatorConfig getHttpExchangeValidatorConfig(MethodInvocationDataGathererConfig dataGathererConfiguration) {
        ValidatorConfig validatorConfig = new ValidatorConfig();
        ClassMatchCondition classMatchConditions = new ClassMatchCondition(POJOMatchType.MATCHES_CLASS, "io.undertow.server.HttpServerExchange");
        classMatchConditions.setDataGathererConfig(dataGathererConfiguration);
        validatorConfig.setClassMatchConditions(new ClassMatchCondition[]{classMatchConditions});
        return validatorConfig;
    }

}
