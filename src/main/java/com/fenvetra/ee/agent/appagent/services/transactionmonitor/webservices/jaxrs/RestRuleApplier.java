/*
 * Registers the bytecode-instrumentation rules that attach JAX-RS and Jersey server-side
 * interceptors to framework classes and to application resource classes. applyRules first binds
 * interceptor instances from the injector into the fast interceptor registry, then builds one rule
 * set on a single BCIRuleApplier. Each rule pairs a class and method filter with an interceptor
 * class, and some rules add a custom activity context whose gatherer reads values from the invoked
 * object. Every rule is added between startApplyingNewSet and finishApplyingNewSet. A failure to
 * finish is logged and not propagated to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAsyncMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsEntryPointMethodFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Holds the rule applier for one JAX-RS rule set; rules are built only when applyRules is called.
 */
public class RestRuleApplier
{
    /** Logger */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rs.RuleApplier");

    /** Class/Method names that these rules match on */
    public static final String SUN_ABSTRACT_METHODO_DISPATCHER = "com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher";
    /**
     * Method name matched exactly on the Sun Jersey dispatcher class named above.
     */
    public static final String DISPATCH_METHOD = "dispatch";
	
    public static final String ORG_GLASSFISH_JERSEY_SERVER_SERVER_RUNTIME = "org.glassfish.jersey.server.ServerRuntime";
    public static final String PROCESS = "process";
    
    /**
     * Jersey's asynchronous responder; both the suspend rules and the invokeManaged rule match on
     * this class.
     */
    public static final String ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER = "org.glassfish.jersey.server.ServerRuntime$AsyncResponder";
    public static final String ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER_2 = "org.glassfish.jersey.server.ServerRuntime$AsyncResponder$2";
    public static final String SUSPEND = "suspend";
	
    public static final String ORG_GLASSFISH_JERSEY_SERVER_RUNTIME_RESPONDER = "org.glassfish.jersey.server.ServerRuntime$Responder";
    public static final String ORG_GLASSFISH_JERSEY_RESOURCE_METHOD_INVOKER = "org.glassfish.jersey.server.model.ResourceMethodInvoker";
    
    /**
     * Matched by name together with CALL, so the consumer rule hooks the adapter's call method.
     */
    public static final String RUNNABLE_ADAPTER = "java.util.concurrent.Executors$RunnableAdapter";
	 
    public static final String WRITE_RESPONSE = "writeResponse";
    public static final String APPLY = "apply"; 
    public static final String RUN = "run";
    public static final String CALL = "call";
    public static final String INVOKE_MANAGED = "invokeManaged"; 
    
    /**
     * Single-element getter chain; it makes the data gatherer read the invoked object itself.
     */
    public static final String THIS = "this";

    /**
     * Field paths walked from an invoked object; this$0 and val$ follow Java's synthetic naming
     * for an inner class's outer instance and for captured locals, so this chain goes from
     * AsyncResponder$2 through its enclosing instance to that instance's responder.
     */
    public static final String[] RESPONDER_GETTER_CHAIN = new String[]{"this$0", "responder"};
    /**
     * Walked from a RunnableAdapter: first its task, then the task's captured ar value.
     */
    public static final String[] ASYNC_RESPONDER_GETTER_CHAIN = new String[]{"task", "val$ar"}; 
    /**
     * Walked from an AsyncResponder directly, giving the same responder field that
     * RESPONDER_GETTER_CHAIN reaches from the inner class.
     */
    public static final String[] MANAGED_ASYNC_RESPONDER_GETTER_CHAIN = new String[]{"responder"};
	
    /**
     * One method filter instance is shared by both jakarta.ws.rs.Path annotation rules, so they
     * select the same methods.
     */
    private final AMethodFilter jaxRsEntryPointMethodFilter = new JaxRsEntryPointMethodFilter();
    
    private final BCIRuleApplier ruleApplier;
    
   
	
    public RestRuleApplier(IBCIEngineService bciEngine) 
    {
        // Every rule in this class goes through this applier, which logs under this class's
        // logger.
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    public void applyRules()
    {
        // When the injector is null, no instances are bound here, but the rules below are still
        // registered.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if(dagger != null)
        {
            // The instances are bound before applyServerSideInterceptors runs, so they are already
            // in the registry when the rules that name their classes are added.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sunJerseyInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jerseySplitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxrsIdentificationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsAsyncEntryMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsCallableProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsCallableConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsAnnotationEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsAsyncMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsCompletionInterceptor());
        }
        applyServerSideInterceptors();
    }

    private void applyServerSideInterceptors()
    {
        // Opens a new set; each applyInterceptor call until finishApplyingNewSet belongs to it.
        ruleApplier.startApplyingNewSet();
        // Exact match on both the class and the method, so only dispatch on
        // ResourceJavaMethodDispatcher is hooked.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(SUN_ABSTRACT_METHODO_DISPATCHER, new StringMatchBoot(StringMatchBootType.EQUALS, DISPATCH_METHOD));
        TransformationRule rule = new TransformationRule(classNameFilter, SunJerseyInterceptor.class);
        ruleApplier.applyInterceptor(rule);

        // Instrument annotated classes
        MatchClassAnnotationFilter classAnnotationFilter = new MatchClassAnnotationFilter("jakarta.ws.rs.Path", jaxRsEntryPointMethodFilter);
        // Matches classes annotated with jakarta.ws.rs.Path, restricted to the methods accepted by
        // jaxRsEntryPointMethodFilter.
        TransformationRule closeRule = new TransformationRule(classAnnotationFilter, JaxRsAnnotationEntryInterceptor.class);
        ruleApplier.applyInterceptor(closeRule);

        // Uses the same annotation and method criteria as the rule above, so each matched resource
        // method also gets the async marker interceptor.
        MatchClassAnnotationFilter classAnnotationFilter2 = new MatchClassAnnotationFilter("jakarta.ws.rs.Path", jaxRsEntryPointMethodFilter);
        TransformationRule closeRule2 = new TransformationRule(classAnnotationFilter2, JaxRsAsyncMarkerInterceptor.class);
        ruleApplier.applyInterceptor(closeRule2);

        // Jax-rs completion interceptor
        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "jakarta.ws.rs.container.AsyncResponse");
        // The method matcher uses EQUALS, so cancel and resume each need their own rule, and both
        // rules point to the same completion interceptor.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "cancel");
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, methodNameMatcher);
        TransformationRule rule1  = new TransformationRule(interfaceFilter, JaxRsCompletionInterceptor.class);
        ruleApplier.applyInterceptor(rule1);
        
        // Jax-rs completion interceptor
        StringMatchBoot interfaceNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "jakarta.ws.rs.container.AsyncResponse");
        // Second rule for the same interface; it covers resume, as the rule above covers cancel.
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "resume");
        MatchInterfaceFilter interfaceFilter2 = new MatchInterfaceFilter(interfaceNameMatcher2, methodNameMatcher2);
        TransformationRule rule2  = new TransformationRule(interfaceFilter2, JaxRsCompletionInterceptor.class);
        ruleApplier.applyInterceptor(rule2);

        // ServerRuntime.process gets the split interceptor.
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_SERVER_SERVER_RUNTIME, new StringMatchBoot(StringMatchBootType.EQUALS, PROCESS));
        TransformationRule rule3 = new TransformationRule(classNameFilter1, GlassfishJerseySplitInterceptor.class);
        ruleApplier.applyInterceptor(rule3);

        // ResourceMethodInvoker.apply gets the identification interceptor.
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_RESOURCE_METHOD_INVOKER, new StringMatchBoot(StringMatchBootType.EQUALS, APPLY));
        TransformationRule rule4 = new TransformationRule(classNameFilter2, JaxRSIdentificationInterceptor.class);
        ruleApplier.applyInterceptor(rule4);

        // The literal "suspend" has the same value as SUSPEND; the producer rule further down
        // matches this same method again.
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER, new StringMatchBoot(StringMatchBootType.EQUALS, "suspend"));
        TransformationRule rule5 = new TransformationRule(classNameFilter3, JaxRsAsyncEntryMarkerInterceptor.class);
        ruleApplier.applyInterceptor(rule5);
        
        // Responder.writeResponse gets the entry completion interceptor.
        MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_SERVER_RUNTIME_RESPONDER, new StringMatchBoot(StringMatchBootType.EQUALS, WRITE_RESPONSE));
        TransformationRule rule6 = new TransformationRule(classNameFilter4, JaxRsEntryCompletionInterceptor.class);
        ruleApplier.applyInterceptor(rule6);
        
        // The producer's activity context gathers the AsyncResponder instance itself ("this").
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{THIS});
        // Same class and method as the suspend rule above, so suspend runs the async entry marker
        // interceptor and this producer interceptor.
        MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER, new StringMatchBoot(StringMatchBootType.EQUALS, "suspend"));
        TransformationRule rule7 = new TransformationRule(classNameFilter5, JaxRsCallableProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
        ruleApplier.applyInterceptor(rule7);
        
        // The consumer reads task, then val$ar, from the RunnableAdapter; this can yield the same
        // responder object that the producer gathered at suspend.
        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createInvokedDataGathererConfig(ASYNC_RESPONDER_GETTER_CHAIN);
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, RUNNABLE_ADAPTER);
        // Matches only the call method, and only on Executors$RunnableAdapter by exact name.
        MatchClassNameFilter classNameFilter6 = new MatchClassNameFilter(classNameMatcher, new StringMatchBoot(StringMatchBootType.EQUALS, CALL));
        TransformationRule rule8  = new TransformationRule(classNameFilter6, JaxRsCallableConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null));
        ruleApplier.applyInterceptor(rule8);
        
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER);
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_MANAGED);
        
        // The in-process producer on invokeManaged gathers the AsyncResponder's responder field.
        MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(MANAGED_ASYNC_RESPONDER_GETTER_CHAIN);
        MatchClassNameFilter classNameFilter7 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher4);
        TransformationRule rule9  = new TransformationRule(classNameFilter7, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
        ruleApplier.applyInterceptor(rule9);
        
        // The consumer on AsyncResponder$2.run reaches the same responder through
        // this$0.responder, which lets it match the value the invokeManaged producer gathered.
        MethodInvocationDataGathererConfig dataGathererConfig4 = MIDCUtils.createInvokedDataGathererConfig(RESPONDER_GETTER_CHAIN);
        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER_2);
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, RUN);
        MatchClassNameFilter classNameFilter8 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
        TransformationRule rule10 = new TransformationRule(classNameFilter8, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4, true, false, null));
        ruleApplier.applyInterceptor(rule10);
        
        try
        {
            // Completes the set opened by startApplyingNewSet; every rule added above takes effect
            // through this call.
            ruleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            // The failure is reported through the logger, and applyRules returns normally.
            e.sendError(logger, "Unable to re-transform jax-rs");
        }
    }
    
}
