/*
 * Turns end-user-monitoring settings into bytecode transformation rules and hands them to the BCI
 * engine. start() binds the interceptor instances and then registers the servlet-container
 * entry-point rules directly with the transformation rule engine, once. The other rule groups are
 * out-of-the-box JSP parsing, response markers, manual header/footer injection, attribute
 * injection and configured JSP parsing. Each of these groups has its own BCIRuleApplier and is
 * rebuilt by the same sequence: startApplyingNewSet, zero or more applyInterceptor calls, then
 * finishApplyingNewSet through safeFinishApplyingNewSet. Disabling a group is that sequence with
 * no rules in between.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMAttributeInjectionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.AEUMManualInjectionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMGrailsAttributeBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualFooterOnBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualFooterOnEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualHeaderOnBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualHeaderOnEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMResponseMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMVelocityAttributeBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper.JasperJspParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.weblogic.WeblogicJspParser;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class EUMRuleApplier implements IServicePropertyListener, IServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMRuleApplier");

    /**
     * Fixed attribute-injection rules keyed by transport name, filled only in the constructor.
     * updateAttributeInjectionRules reads it to pick the rules for each enabled name.
     */
    private final Map<String, java.util.List<TransformationRule>> attributeRules = new HashMap<String, java.util.List<TransformationRule>>();

    private final IBCIEngineService bciEngine;
    private final IConfigManager configManager;
    private final IJava9Util java9Util;

    /**
     * One applier per rule group, so each group's set is started and finished on its own without
     * going through the other groups.
     */
    private final BCIRuleApplier filterMarkerRuleApplier;
    private final BCIRuleApplier injectionRuleApplier;
    private final BCIRuleApplier attributeInjectionRuleApplier;
    private final BCIRuleApplier uiJspParsingRulesApplier;
    private final BCIRuleApplier ootbRules;
    private final BCIRuleApplier responseMarkerRuleApplier;

    // this list of all possibly attribute injection transport types. Not to be confused with the configuration
    // meaning which of these are ENABLED.
    private final String[] allConfigsPossible = {
            "SERVLET",
            "VELOCITY"
    };

    /**
     * Builds the six appliers, all sharing the logger and engine, and fills attributeRules; no
     * rule is applied to any class here.
     */
    @Inject
    public EUMRuleApplier(IBCIEngineService bciEngine,
                          IConfigManager configManager,
                          IJava9Util java9Util) {

        this.bciEngine = bciEngine;
        this.configManager = configManager;
        this.java9Util = java9Util;

        this.injectionRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.filterMarkerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.attributeInjectionRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.uiJspParsingRulesApplier = new BCIRuleApplier(logger, bciEngine);
        this.ootbRules = new BCIRuleApplier(logger, bciEngine);
        this.responseMarkerRuleApplier = new BCIRuleApplier(logger, bciEngine);

        java.util.List<TransformationRule> rules = new ArrayList<TransformationRule>();
        // Matches VelocityEngine.mergeTemplate only with exactly (String, String, Context, Writer)
        // parameters and a void return.
        rules.add(new TransformationRule(
                new MatchClassNameFilter("org.apache.velocity.app.VelocityEngine",
                        new MethodInfo("mergeTemplate", "void",
                                new String[]{"java.lang.String",
                                        "java.lang.String",
                                        "org.apache.velocity.context.Context",
                                        "java.io.Writer"})),
                EUMVelocityAttributeBindInterceptor.class
        ));

        // Only VELOCITY gets an entry, so the SERVLET name in allConfigsPossible finds no rules.
        attributeRules.put("VELOCITY", rules);
    }

    /**
     * Must run before the filter rules can take effect, since it binds the interceptor instances
     * and then registers those rules.
     */
    public void start() {
        ServiceComponent dagger = LifeCycleManager.getInjector();

        // These two interceptors are created here and bound whether or not an injector exists.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EUMGrailsAttributeBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EUMJspServiceMarkerInterceptor());

        // The five injector-provided interceptors are bound only when the injector is non-null;
        // the filter rules below are registered in both cases.
        if(dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.commonEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.noArgsEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jBossEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.eumResponseMarkerInterceptor());
        }

        //add the filter interception rules
        addFilterInterceptionRules();
    }

    /**
     * Replaces the out-of-the-box set with exactly two JSP parsing rules, one for Jasper and one
     * for WebLogic.
     */
    public void enableOotbRules(){
        ootbRules.startApplyingNewSet();
        ootbRules.applyInterceptor(createJasperRule());
        ootbRules.applyInterceptor(createWeblogicRule());
        safeFinishApplyingNewSet(ootbRules);
    }

    /**
     * Despite the name, only the out-of-the-box applier gets an empty set here; the other five
     * groups keep whatever they last applied.
     */
    public void disableAllRules(){
        ootbRules.startApplyingNewSet();
        safeFinishApplyingNewSet(ootbRules);
    }

    public void enableResponseMarkerRules(){
        responseMarkerRuleApplier.startApplyingNewSet();
        // The zero-length array only tells toArray the element type; a correctly sized array is
        // returned.
        responseMarkerRuleApplier.applyInterceptors(addResponseMarkerRules().toArray(new AClassTransformationRule[0]));
        safeFinishApplyingNewSet(responseMarkerRuleApplier);
    }

    /**
     * Same start/finish pair as enabling, but with no rules added, so the new response-marker set
     * is empty.
     */
    public void disableResponseMarkerRules(){
        responseMarkerRuleApplier.startApplyingNewSet();
        safeFinishApplyingNewSet(responseMarkerRuleApplier);
    }

    /**
     * Builds two rules for the no-argument isCommitted method, one on implementers of the javax
     * and one on implementers of the jakarta HttpServletResponse interface. Both use
     * EUMResponseMarkerInterceptor.
     */
    private java.util.List<AClassTransformationRule> addResponseMarkerRules()
    {
        java.util.List<AClassTransformationRule> rules = new ArrayList<AClassTransformationRule>();
        
   	 	// javax.servlet.http.HttpServletResponse.isCommitted()
        MatchInterfaceFilter servletResponseFilter = new MatchInterfaceFilter("javax.servlet.http.HttpServletResponse", 
        		new MethodInfo("isCommitted", new String[] {}));
        
        AClassTransformationRule servletResponseRule = new TransformationRule(servletResponseFilter, 
        		EUMResponseMarkerInterceptor.class);
        
        rules.add(servletResponseRule);
        
   	 	// jakarta.servlet.http.HttpServletResponse.isCommitted()
        MatchInterfaceFilter servletResponseFilter1 = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletResponse", 
        		new MethodInfo("isCommitted", new String[] {}));
        
        AClassTransformationRule servletResponseRule1 = new TransformationRule(servletResponseFilter1, 
        		EUMResponseMarkerInterceptor.class);
        
        rules.add(servletResponseRule1);

        // Read-only view; the list is built fresh on each call.
        return Collections.unmodifiableList(rules);
    }

    /**
     * These rules go straight to the transformation rule engine rather than through an applier, so
     * none of the enable, disable or update methods here takes them out again.
     */
    private void addFilterInterceptionRules(){

        addEUMContextInterceptor("internalDoFilter", "org.apache.catalina.core.ApplicationFilterChain", CommonEUMContextInterceptor.class);
        addEUMContextInterceptor("handleRequest", "io.undertow.servlet.handlers.ServletHandler", JBossEUMContextInterceptor.class);
        addEUMContextInterceptor("servletService", "org.apache.catalina.core.ApplicationFilterChain", CommonEUMContextInterceptor.class);
        addEUMContextInterceptor("service", "com.sun.enterprise.v3.services.impl.ContainerMapper", NoArgsEUMContextInterceptor.class);
        addEUMContextInterceptor("execute", "weblogic.servlet.internal.WebAppServletContext", CommonEUMContextInterceptor.class);

        // Two Server.handle rules that differ only in their single parameter type, one taking
        // HttpChannel and one taking AbstractHttpConnection.
        addEUMContextInterceptor("handle", new String[]{"org.eclipse.jetty.server.HttpChannel"}, "org.eclipse.jetty.server.Server", JettyEUMContextInterceptor.class);
        addEUMContextInterceptor("handle", new String[]{"org.eclipse.jetty.server.AbstractHttpConnection" }, "org.eclipse.jetty.server.Server", JettyEUMContextInterceptor.class);
        // These two use the name-only overload, so any handle method on these classes matches,
        // whatever its parameters.
        addEUMContextInterceptor("handle", "org.eclipse.jetty.Server", JettyEUMContextInterceptor.class);
        addEUMContextInterceptor("handle", "org.mortbay.jetty.Server", JettyEUMContextInterceptor.class);


        addEUMContextInterceptor("invokeFilters", "com.ibm.ws.webcontainer.filter.WebAppFilterManager", CommonEUMContextInterceptor.class);
        addEUMContextInterceptor("doFilter", "com.ibm.ws.webcontainer.filter.WebAppFilterManager", CommonEUMContextInterceptor.class);

    }

    /**
     * Name-only match: every method called methodName on the exact class clsName gets the
     * interceptor, whatever its signature.
     */
    private void addEUMContextInterceptor(String methodName, String clsName, Class<? extends AFastTrackedMethodInterceptor> interceptor) {

        ClassMethodFilter mainFilter = new MatchClassNameFilter(clsName, new String[]{methodName});
        TransformationRule rule = new TransformationRule(mainFilter, interceptor);

        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

    }

    /**
     * Matches methodName on the exact class clsName only when its parameter types equal signature.
     */
    private void addEUMContextInterceptor(String methodName, String[] signature, String clsName, Class<? extends AFastTrackedMethodInterceptor> interceptor) {

        MatchClassNameFilter filter = new MatchClassNameFilter(clsName, new MethodInfo(methodName, signature));
        TransformationRule rule = new TransformationRule(filter, interceptor);

        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

    }

    /**
     * Targets _jspService on classes that inherit from HttpJspBase, with JasperJspParser handling
     * the parsed instructions.
     */
    private JspRule createJasperRule()
    {
        EUMJspParseConfig config = new EUMJspParseConfig();

        config.setClassMethodFilter(TransformationRuleHelper.createClassMethodFilter(POJOMatchTypeBoot.INHERITS_FROM_CLASS,
                "org.apache.jasper.runtime.HttpJspBase",
                "_jspService",
                logger,
                java9Util));

        // Injection goes through write calls with the string kind only; the WebLogic rule below
        // also allows bytes.
        config.setInjectionOptions("write", "string");

        // The writer class is given in slash-separated JVM internal form, unlike the dotted name
        // used for the class filter above.
        config.setParseOptions("javax/servlet/jsp/JspWriter",
                "write", 0);

        config.setInstructionsHandler(JasperJspParser.class);
        return config.createRule();
    }

    /**
     * Same shape as the Jasper rule, but it matches subclasses of WebLogic's JspBase and parses
     * writes to ByteWriter.
     */
    public JspRule createWeblogicRule()
    {
        EUMJspParseConfig config = new EUMJspParseConfig();

        config.setClassMethodFilter(TransformationRuleHelper.createClassMethodFilter(POJOMatchTypeBoot.INHERITS_FROM_CLASS,
                "weblogic.servlet.jsp.JspBase", "_jspService", logger, java9Util));

        config.setInjectionOptions("write", "bytes,string");

        config.setParseOptions("weblogic/servlet/jsp/ByteWriter",
                "write", 0);

        config.setInstructionsHandler(WeblogicJspParser.class);
        return config.createRule();

    }


    /**
     * Rebuilds the manual injection set from the controller rules; a null array or one with only
     * disabled rules leaves the set empty after finishing.
     */
    public void updateManualRules(EUMInjectionRule[] rules)
    {
        // The guard keeps the comma-separated string from being built when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("Manual rules: " + StringOperations.convertToCommaSeparateString(rules));
        injectionRuleApplier.startApplyingNewSet();
        if (rules != null) {
            for (EUMInjectionRule rule : rules)
            {
                // Disabled rules are dropped here, so they never reach createRule.
                if (rule.isEnabled()) {
                    injectionRuleApplier.applyInterceptor(createRule(rule));
                }
            }
        }
        safeFinishApplyingNewSet(injectionRuleApplier);
    }


    /**
     * Chooses one of four manual interceptors from two flags, then builds a class filter from the
     * rule's match type. The method name must match exactly. The original EUMInjectionRule is
     * attached as the rule context.
     */
    private TransformationRule createRule(EUMInjectionRule eumRule)
    {
        Class<? extends AEUMManualInjectionInterceptor> interceptor;

        // Example: executeOnMethodBegin false and injectHeader true take the else branch and pick
        // EUMManualHeaderOnEndInterceptor.
        if (eumRule.isExecuteOnMethodBegin()) {
            interceptor = (eumRule.isInjectHeader()) ?
                    EUMManualHeaderOnBeginInterceptor.class :
                    EUMManualFooterOnBeginInterceptor.class;
        }
        else {
            interceptor = (eumRule.isInjectHeader()) ?
                    EUMManualHeaderOnEndInterceptor.class :
                    EUMManualFooterOnEndInterceptor.class;
        }

        POJOMethodDefinition matchRule = eumRule.getInstrumentationMethod();
        // EQUALS match, so a rule for "render" does not match "renderAll".
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, matchRule.getMethodName());

        ClassMethodFilter filter;
        // The class name field means an exact class, an interface, a superclass or an annotation
        // name, depending on the match type.
        switch (matchRule.getMatchType())
        {
            case MATCHES_CLASS:
                filter = new MatchClassNameFilter(matchRule.getClassName(), methodNameMatcher);
                break;
            case IMPLEMENTS_INTERFACE:
                filter = new MatchInterfaceFilter(matchRule.getClassName(), methodNameMatcher);
                break;
            case INHERITS_FROM_CLASS:
                filter = new MatchSuperClassNameFilter(matchRule.getClassName(), methodNameMatcher);
                break;
            case HAS_CLASS_ANNOTATION:
                filter = new MatchClassAnnotationFilter(matchRule.getClassName(), methodNameMatcher);
                break;
            default:
                filter = null;
                break;
        }

        TransformationRule rule = new TransformationRule(filter, interceptor);
        // Attaches the source rule so the interceptor can read its settings when it runs.
        rule.setTransformationRuleContext(new EUMManualRuleContext(eumRule));
        return rule;
    }

    /**
     * Rebuilds the attribute-injection set from the transports enabled in attributeConfig.
     */
    public void updateAttributeInjectionRules(EUMAttributeInjectionConfig attributeConfig)
    {
        attributeInjectionRuleApplier.startApplyingNewSet();

        // Example: with SERVLET and VELOCITY both enabled, SERVLET adds nothing because
        // attributeRules has no entry for it, and VELOCITY adds the one mergeTemplate rule.
        for (String name : allConfigsPossible)
        {
            if (attributeConfig.isEnabled(name)) {
                java.util.List<TransformationRule> rules = attributeRules.get(name);
                if (rules != null) {
                    logger.info("Adding attribute injection rules for : " + name);
                    for (TransformationRule rule : rules) {
                        attributeInjectionRuleApplier.applyInterceptor(rule);
                    }
                }
            }
        }

        safeFinishApplyingNewSet(attributeInjectionRuleApplier);
    }

    /**
     * Every parser rule given is applied; unlike the manual rules, nothing is skipped here by an
     * enabled flag. A null array yields an empty set.
     */
    public void updateParsingRules(EUMParserRule[] parsingRules)
    {
        if (logger.isDebugEnabled())
            logger.debug("EUM parsing rules: " + StringOperations.convertToCommaSeparateString(parsingRules));
        uiJspParsingRulesApplier.startApplyingNewSet();
        if (parsingRules != null)
        {
            for (int i = 0; i < parsingRules.length; i++)
            {
                EUMParserRule parsingRule = parsingRules[i];
                // Each controller rule is turned into a parse config using java9Util and then into
                // a JspRule.
                JspRule rule = EUMJspParseConfig.parse(parsingRule, java9Util).createRule();
                uiJspParsingRulesApplier.applyInterceptor(rule);
            }

        }
        safeFinishApplyingNewSet(uiJspParsingRulesApplier);
    }

    /**
     * Finishes a set so that a failed retransformation is reported instead of thrown. The caller's
     * update then returns normally; exceptions of other types still propagate.
     */
    private void safeFinishApplyingNewSet(BCIRuleApplier ruleApplier)
    {
        try
        {
            ruleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            // The label passed names this class and method, so the report shows where the finish
            // failed.
            e.sendError(logger, EUMRuleApplier.class.getSimpleName() + ".safeFinishApplyingNewSet()");
        }
    }

    /**
     * Empty body, so these three listener callbacks change no rule set.
     */
    public void updateAppAgentConfigurationRequest(final IAppAgentConfigurationRequest appAgentConfigRequest) {

    }

    public void serviceConfigChanged(final IAppAgentConfigurationRequest serviceConfigData) {

    }


    public void servicePropertyChanged(String serviceName, String propertyName, final String newPropertyValue) {

    }
}
