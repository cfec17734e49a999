/*
 * Builds one fixed set of bytecode transformation rules for asynchronous servlet request handling
 * and hands it to a RuleSetApplier, together with the interceptor instances those rules refer to.
 * createRules builds the set once per instance. It first gathers generic Servlet API rules for
 * both the javax and jakarta namespaces, then rules that name concrete Jetty, Tomcat, WebLogic and
 * Spring classes. Each rule ties a method filter to one of five interceptor classes: async start,
 * dispatch from the context, completion, and the consuming side of a dispatch for servlets and for
 * Jetty handlers. bindInterceptors registers the injected instances of those five classes, and
 * applyRules passes the whole set to the engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Servlet3RuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Servlet3RuleApplier");

    private final Servlet3ConstructorArgs constructorArgs;
    private final RuleSetApplier ruleSetApplier;
    /**
     * Instance field initializers run before the constructor body, so this set is already complete
     * when the constructor hands it to RuleSetApplier. If ruleSetApplier were built in an
     * initializer placed above this field, it would receive null.
     */
    private final RuleSet servlet3RuleSet = createRules();

    /**
     * These lists are static, so they are filled at class initialization, before any instance's
     * createRules reads them. HttpServlet subclasses use SERVLET_METHODS for javax and
     * JAKARTA_SERVLET_METHODS for jakarta, while the Spring rules use the two ALL_ lists.
     */
    private static final List<MethodInfo> SERVLET_METHODS = ServletRuleConstants.getServletMethodInfos();
    private static final List<MethodInfo> JAKARTA_SERVLET_METHODS = ServletRuleConstants.getJakartaServletMethodInfos();
    private static final List<MethodInfo> ALL_SERVLET_METHODS = ServletRuleConstants.getAllServletMethodInfos();
    private static final List<MethodInfo> ALL_DO_SERVICE_METHODS = ServletRuleConstants.getAllDoServiceMethodInfos();

    /**
     * The engine service is used only by the RuleSetApplier built here. constructorArgs is kept so
     * that bindInterceptors can fetch the interceptor instances later.
     */
    @Inject
    public Servlet3RuleApplier(IBCIEngineService bciEngine, Servlet3ConstructorArgs constructorArgs) {
        ruleSetApplier = new RuleSetApplier(logger,bciEngine,servlet3RuleSet);
        this.constructorArgs = constructorArgs;
    }

    /**
     * Registers one injected instance for each of the five interceptor classes the rules name, so
     * each class referenced by a rule has a bound instance. An interceptor class added to a rule
     * below needs a matching line here.
     */
    public void bindInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncEntryMarkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncContextCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncDispatchProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncDispatchConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getJettyHandlerDispatchConsumerInterceptor());
    }

    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Counts the rules the set actually holds. Twenty-two are added below (10 default, 3 Jetty, 4
     * Tomcat, 3 WebLogic, 2 Spring), and the figure is lower only if TransformationRule equality
     * makes the HashSet drop some as duplicates.
     */
    protected int getNumberOfRules(){
        return servlet3RuleSet.getRules().size();
    }

    /**
     * Rules go into a HashSet, so the order of the groups carries no meaning; the result is
     * wrapped in a single RuleSet under one name.
     */
    private RuleSet createRules() {
        Set<TransformationRule> rules = new HashSet<>();
        addDefaultRules(rules);
        addJettyRules(rules);
        addTomcatRules(rules);
        addWeblogicRules(rules);
        addSpringRules(rules);

        RuleSet ruleSet = new RuleSet("Servlet 3.0 Rules",rules);
        return ruleSet;
    }

    /**
     * Every rule here is made twice, once for the javax package and once for the jakarta package,
     * so containers on either API are covered. All of them pass true as the third
     * TransformationRule argument, unlike the vendor rules below. startAsync on ServletRequest and
     * HttpServletRequest goes to the entry marker, AsyncContext.dispatch goes to the producer,
     * AsyncContext.complete goes to the completion interceptor, and the listed methods of
     * HttpServlet subclasses go to the consumer.
     */
    private void addDefaultRules(Set<TransformationRule> rules) {

        MatchInterfaceFilter asyncContextFilter = new MatchInterfaceFilter("javax.servlet.ServletRequest",
                new String[]{"startAsync"});
        TransformationRule startAsyncRule = new TransformationRule(asyncContextFilter,
                Servlet3AsyncEntryMarkerInterceptor.class, true);
        rules.add(startAsyncRule);
        asyncContextFilter = new MatchInterfaceFilter("jakarta.servlet.ServletRequest",
                new String[]{"startAsync"});
        startAsyncRule = new TransformationRule(asyncContextFilter,
                Servlet3AsyncEntryMarkerInterceptor.class, true);
        rules.add(startAsyncRule);


        MatchInterfaceFilter asyncContextFilter1 = new MatchInterfaceFilter("javax.servlet.http.HttpServletRequest",
                new String[]{"startAsync"});
        TransformationRule startAsyncRule1 = new TransformationRule(asyncContextFilter1,
                Servlet3AsyncEntryMarkerInterceptor.class, true);
        rules.add(startAsyncRule1);
        asyncContextFilter1 = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletRequest",
                new String[]{"startAsync"});
        startAsyncRule1 = new TransformationRule(asyncContextFilter1,
                Servlet3AsyncEntryMarkerInterceptor.class, true);
        rules.add(startAsyncRule1);

        MatchInterfaceFilter asyncDispatchFilter = new MatchInterfaceFilter("javax.servlet.AsyncContext",
                new String[]{"dispatch"});
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter,
                Servlet3AsyncDispatchProducerInterceptor.class, true);
        rules.add(dispatchRule);
        asyncDispatchFilter = new MatchInterfaceFilter("jakarta.servlet.AsyncContext",
                new String[]{"dispatch"});
        dispatchRule = new TransformationRule(asyncDispatchFilter,
                Servlet3AsyncDispatchProducerInterceptor.class, true);
        rules.add(dispatchRule);

        MatchInterfaceFilter asyncContextFilter2 = new MatchInterfaceFilter("javax.servlet.AsyncContext",
                new String[]{"complete"});
        TransformationRule completeRule = new TransformationRule(asyncContextFilter2,
                Servlet3AsyncContextCompletionInterceptor.class, true);
        rules.add(completeRule);
        asyncContextFilter2 = new MatchInterfaceFilter("jakarta.servlet.AsyncContext",
                new String[]{"complete"});
        completeRule = new TransformationRule(asyncContextFilter2,
                Servlet3AsyncContextCompletionInterceptor.class, true);
        rules.add(completeRule);

        MatchSuperClassNameFilter asyncDispatchFilter1 = new MatchSuperClassNameFilter("javax.servlet.http.HttpServlet",
                SERVLET_METHODS);
        TransformationRule dispatchRule1 = new TransformationRule(asyncDispatchFilter1,
                Servlet3AsyncDispatchConsumerInterceptor.class, true);
        rules.add(dispatchRule1);
        asyncDispatchFilter1 = new MatchSuperClassNameFilter("jakarta.servlet.http.HttpServlet",
                JAKARTA_SERVLET_METHODS);
        dispatchRule1 = new TransformationRule(asyncDispatchFilter1,
                Servlet3AsyncDispatchConsumerInterceptor.class, true);
        rules.add(dispatchRule1);

    }

    /**
     * All three Jetty rules share one parameter list: a String, Jetty's Request, and the javax
     * HttpServletRequest and HttpServletResponse. With it they pick out doHandle on ContextHandler
     * and handle on HandlerList and ContextHandlerCollection. All three feed the Jetty-specific
     * consumer interceptor rather than the servlet one, and changing the list changes which
     * overload each rule selects.
     */
    private void addJettyRules(Set<TransformationRule> rules) {

        final String[] signature = { "java.lang.String", "org.eclipse.jetty.server.Request", "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" };
        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandler",
                new MethodInfo("doHandle",signature));
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter,
                JettyHandlerDispatchConsumerInterceptor.class);
        rules.add(dispatchRule);

        MatchClassNameFilter asyncDispatchFilter1 = new MatchClassNameFilter("org.eclipse.jetty.server.handler.HandlerList",
                new MethodInfo("handle",signature));
        TransformationRule dispatchRule1 = new TransformationRule(asyncDispatchFilter1,
                JettyHandlerDispatchConsumerInterceptor.class);
        rules.add(dispatchRule1);

        MatchClassNameFilter asyncDispatchFilter2 = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandlerCollection",
                new MethodInfo("handle",signature));
        TransformationRule dispatchRule2 = new TransformationRule(asyncDispatchFilter2,
                JettyHandlerDispatchConsumerInterceptor.class);
        rules.add(dispatchRule2);
    }

    /**
     * Tomcat rules name concrete classes. startAsync on both the connector Request and its
     * RequestFacade goes to the entry marker, while complete and dispatch on AsyncContextImpl go
     * to the completion and producer interceptors, mirroring the generic interface rules.
     */
    private void addTomcatRules(Set<TransformationRule> rules) {

        MatchClassNameFilter asyncContextFilter = new MatchClassNameFilter("org.apache.catalina.connector.Request",
                new String[]{"startAsync"});
        TransformationRule startAsyncRule = new TransformationRule(asyncContextFilter,
                Servlet3AsyncEntryMarkerInterceptor.class);
        rules.add(startAsyncRule);

        MatchClassNameFilter asyncContextFilter1 = new MatchClassNameFilter("org.apache.catalina.connector.RequestFacade",
                new String[]{"startAsync"});
        TransformationRule startAsyncRule1 = new TransformationRule(asyncContextFilter1,
                Servlet3AsyncEntryMarkerInterceptor.class);
        rules.add(startAsyncRule1);

        MatchClassNameFilter asyncContextFilter2 = new MatchClassNameFilter("org.apache.catalina.core.AsyncContextImpl",
                new String[]{"complete"});
        TransformationRule completeRule = new TransformationRule(asyncContextFilter2,
                Servlet3AsyncContextCompletionInterceptor.class);
        rules.add(completeRule);

        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("org.apache.catalina.core.AsyncContextImpl",
                new String[]{"dispatch"});
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter,
                Servlet3AsyncDispatchProducerInterceptor.class);
        rules.add(dispatchRule);
    }

    /**
     * WebLogic's AsyncContextImpl gets two completion points, complete and handleTimeout, and both
     * feed the same completion interceptor; dispatch goes to the producer as in the other groups.
     * No startAsync rule is added for WebLogic.
     */
    private void addWeblogicRules(Set<TransformationRule> rules) {

        // instrumentation for weblogic.servlet.internal.async.AsyncContextImpl
        MatchClassNameFilter asyncContextFilter = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl",
                new String[]{"complete"});
        TransformationRule completeRule = new TransformationRule(asyncContextFilter,
                Servlet3AsyncContextCompletionInterceptor.class);
        rules.add(completeRule);

        MatchClassNameFilter asyncContextFilter1 = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl",
                new String[]{"handleTimeout"});
        TransformationRule completeRule1 = new TransformationRule(asyncContextFilter1,
                Servlet3AsyncContextCompletionInterceptor.class);
        rules.add(completeRule1);


        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl",
                new String[]{"dispatch"});
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter,
                Servlet3AsyncDispatchProducerInterceptor.class);
        rules.add(dispatchRule);
    }

    /**
     * Spring's FrameworkServlet is matched on the list from getAllServletMethodInfos, and
     * DispatcherServlet on the list from getAllDoServiceMethodInfos. Both go to the servlet
     * dispatch consumer, like the HttpServlet rules.
     */
    private void addSpringRules(Set<TransformationRule> rules) {

        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("org.springframework.web.servlet.FrameworkServlet",
                ALL_SERVLET_METHODS);
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter,
                Servlet3AsyncDispatchConsumerInterceptor.class);
        rules.add(dispatchRule);

        MatchClassNameFilter asyncDispatchFilter1 = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                ALL_DO_SERVICE_METHODS);
        TransformationRule dispatchRule1 = new TransformationRule(asyncDispatchFilter1,
                Servlet3AsyncDispatchConsumerInterceptor.class);
        rules.add(dispatchRule1);
    }

}
