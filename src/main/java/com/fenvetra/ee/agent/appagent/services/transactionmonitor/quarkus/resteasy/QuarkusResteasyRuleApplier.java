/*
 * Builds a fixed set of bytecode transformation rules that pair Quarkus and Vert.x HTTP handler
 * methods with interceptor classes, then applies or withdraws them through a RuleSetApplier
 * according to a configuration flag. The constructor builds the rule set once and registers this
 * object with QuarkusResteasyConfiguration, so later calls only toggle that same set. applyRules
 * is the initial entry point and never unapplies, while rulesChanged re-reads the flag and either
 * applies or unapplies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusResteasyRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusResteasyRuleApplier");

    /**
     * Owns the rule set built by createQuarkusRuleSet; both applyRules and rulesChanged delegate
     * to it, so the rules cannot change after construction.
     */
    private final RuleSetApplier ruleSetApplier;
    private final QuarkusResteasyConfiguration quarkusConfiguration;

    @Inject
    public QuarkusResteasyRuleApplier(IBCIEngineService bciEngineService,
                                      QuarkusResteasyConfiguration quarkusConfiguration)
    {
        // The rule set is built and the applier stored before the instance is handed to the
        // configuration, so ruleSetApplier is already set if the configuration calls back into
        // this object.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, createQuarkusRuleSet());
        quarkusConfiguration.setQuarkusResteasyRuleApplier(this);
        this.quarkusConfiguration = quarkusConfiguration;
    }

    /**
     * Builds seven rules. Five attach the entry-start interceptor to handle(RoutingContext) on
     * request handler classes matched by exact name. Two target Http1xServerResponse.end, one with
     * the entry-end interceptor and one with the HTTP error code interceptor. The set is named
     * after this class.
     */
    private RuleSet createQuarkusRuleSet() {
        Set<TransformationRule> rules = new HashSet<>();

        StringMatchBoot quarkusClassMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.quarkus.resteasy.runtime.standalone.VertxRequestHandler");
        // Matching on the parameter type as well as the name restricts the rule to the handle
        // overload that takes a RoutingContext.
        MethodInfo methodInfo = new MethodInfo("handle", new String[] { "io.vertx.ext.web.RoutingContext" });
        MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(quarkusClassMatcher, methodInfo);
        TransformationRule rule = new TransformationRule(matchClassNameFilter, QuarkusAsyncEntryStartInterceptor.class);
        rules.add(rule);

        // This filter gets a class name and a method name array rather than a MethodInfo with
        // parameter types.
        MatchClassNameFilter matchClassNameFilter2 = new MatchClassNameFilter("io.vertx.core.http.impl.Http1xServerResponse", new String[] { "end" });
        TransformationRule rule2 = new TransformationRule(matchClassNameFilter2, QuarkusAsyncEntryEndInterceptor.class);
        rules.add(rule2);


        // io.quarkus.smallrye.health.runtime.SmallRyeHealthHandlerBase
        StringMatchBoot quarkusHealthClassMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.quarkus.smallrye.health.runtime.SmallRyeHealthHandlerBase");
        MethodInfo quarkusHealthMethodInfo = new MethodInfo("handle", new String[] { "io.vertx.ext.web.RoutingContext" });
        MatchClassNameFilter quarkusHealthFilter = new MatchClassNameFilter(quarkusHealthClassMatcher, quarkusHealthMethodInfo);
        TransformationRule quarkusHealthRule = new TransformationRule(quarkusHealthFilter, QuarkusAsyncEntryStartInterceptor.class);
        rules.add(quarkusHealthRule);

        // io.quarkus.smallrye.openapi.runtime.OpenApiHandler (handle)
        StringMatchBoot openApiClassMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.quarkus.smallrye.openapi.runtime.OpenApiHandler");
        MethodInfo openApiMethodInfo = new MethodInfo("handle", new String[] { "io.vertx.ext.web.RoutingContext" });
        MatchClassNameFilter openApiFilter = new MatchClassNameFilter(openApiClassMatcher, openApiMethodInfo);
        TransformationRule openApiRule = new TransformationRule(openApiFilter, QuarkusAsyncEntryStartInterceptor.class);
        rules.add(openApiRule);

        // io.quarkus.vertx.http.runtime.webjar.WebJarStaticHandler.handle
        StringMatchBoot webJarStaticClassMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.quarkus.vertx.http.runtime.webjar.WebJarStaticHandler");
        MethodInfo webJarStaticMethodInfo = new MethodInfo("handle", new String[] { "io.vertx.ext.web.RoutingContext" });
        MatchClassNameFilter webJarFilter = new MatchClassNameFilter(webJarStaticClassMatcher, webJarStaticMethodInfo);
        TransformationRule webJarRule = new TransformationRule(webJarFilter, QuarkusAsyncEntryStartInterceptor.class);
        rules.add(webJarRule);

        // io.quarkus.micrometer.runtime.export.handlers.PrometheusHandler
        StringMatchBoot prometheusClassMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.quarkus.micrometer.runtime.export.handlers.PrometheusHandler");
        MethodInfo prometheusMethodInfo = new MethodInfo("handle", new String[] { "io.vertx.ext.web.RoutingContext" });
        MatchClassNameFilter prometheusFilter = new MatchClassNameFilter(prometheusClassMatcher, prometheusMethodInfo);
        TransformationRule prometheusRule = new TransformationRule(prometheusFilter, QuarkusAsyncEntryStartInterceptor.class);
        rules.add(prometheusRule);


        // Uses the same class and method as the entry-end rule above; it is a separate rule
        // because it carries a different interceptor class, QuarkusHttpErrorCodeInterceptor.
        MatchClassNameFilter responseEndErrorHttpResponseFilter = new MatchClassNameFilter("io.vertx.core.http.impl.Http1xServerResponse", new String[] { "end" });
        TransformationRule responseEndErrorHttpResponseRule = new TransformationRule(responseEndErrorHttpResponseFilter,
                QuarkusHttpErrorCodeInterceptor.class);
        rules.add(responseEndErrorHttpResponseRule);

        return new RuleSet(QuarkusResteasyRuleApplier.class.getName(), rules);
    }

    /**
     * When the flag is off this only logs; unlike rulesChanged, it does not unapply anything.
     */
    public void applyRules() {
        if (quarkusConfiguration.isEnableQuarkusResteasyVertXEntry()) {
            ruleSetApplier.applyRules();
        } else {
            logger.info("Quarkus resteasy vertx entry instrumentation is not applied");
        }
    }

    /**
     * Re-reads the flag on each call: true applies the rule set, false unapplies it, and either
     * outcome is logged at info level.
     */
    public void rulesChanged() {
        if (quarkusConfiguration.isEnableQuarkusResteasyVertXEntry()) {
            ruleSetApplier.applyRules();
            logger.info("Quarkus resteasy vertx entry instrumentation applied");
        } else {
            ruleSetApplier.unapplyRules();
            logger.info("Quarkus resteasy vertx entry instrumentation un-applied");
        }
    }
}
