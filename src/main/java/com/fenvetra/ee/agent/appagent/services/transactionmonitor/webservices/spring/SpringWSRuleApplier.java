/*
 * Registers Spring web service, REST and Castor interceptors, then installs the bytecode
 * transformation rules that attach them to Spring WS receivers, Spring MVC request handling,
 * RestTemplate, WebServiceTemplate, Castor descriptor resolution and Spring HTTP client requests.
 * The constructor binds the SpringWSInterceptor class by name and registers fast interceptor
 * instances. Four of those instances come from the dependency injector when it is available, and
 * one is created directly. applyRules then builds server rules and then client rules between the
 * start and finish of a new rule set, using a BCIRuleApplier built on the same BCI engine service
 * that the superclass receives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Rule applier for the Spring Web Service framework.
 */
public class SpringWSRuleApplier extends AWebserviceRuleApplier {

    /**
     * The logger for this class.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringWSRuleApplier");

    /**
     * The helper utility
     */
    private final BCIRuleApplier ruleApplier;

    /**
     * The Constructor
     *
     * @param bciEngineService the BCI engine service to be stored
     */
    public SpringWSRuleApplier(IBCIEngineService bciEngineService)
    {
        super(bciEngineService);
        // The helper logs through this class's logger and installs rules through the engine
        // service given to the superclass.
        this.ruleApplier = new BCIRuleApplier(SpringWSRuleApplier.logger, bciEngineService);

        // SpringWSInterceptor is registered as a class in the regular interceptor registry, while
        // the other interceptors below are registered as fast interceptor instances.
        InterceptorClassRegistryBoot.bindClass(SpringWSInterceptor.class.getName(), SpringWSInterceptor.class);

        ServiceComponent dagger = LifeCycleManager.getInjector();
        // The injector may be null. In that case the four injected interceptors are not bound,
        // although the rules for their classes are still applied later.
        if (dagger != null) {
            /*
             * Bind the fast interceptors.
             */
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springWebServiceClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springRESTClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springWSInterceptorPost2dot0());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springRESTClientCorrelationInterceptor());
        }
        // The Castor interceptor is created directly rather than injected, so it is bound even
        // when no injector exists.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CastorClassDescriptorResolverInterceptor());
    }

    public void applyRules()
    {
        try
        {
            // Every rule is applied inside one start/finish bracket. If an
            // UnableToRetransformException escapes from the server or client rules,
            // finishApplyingNewSet is skipped and the error is reported under the label
            // "SpringWSRuleApplier.applyRules()".
            this.ruleApplier.startApplyingNewSet();
            this.applyServerRules();
            this.applyClientRules();
            this.ruleApplier.finishApplyingNewSet();

        }
        catch (UnableToRetransformException e)
        {
            e.sendError(SpringWSRuleApplier.logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Applies the server side rules: the receiver's invokeInternal() is intercepted by
     * {@link SpringWSInterceptor}, the new receiver's dispatch() and the
     * RequestMappingHandlerAdapter's handleInternal() by {@link SpringWSInterceptorPost2dot0}.
     */
    private void applyServerRules()
    {
        final StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS , SpringWSConstants.SPRING_WS_RECIEVER);
        final StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS , "invokeInternal");
        // Only this rule uses a superclass name filter: the receiver constant is matched against a
        // superclass name together with invokeInternal. The remaining rules use
        // MatchClassNameFilter on the exact class name.
        final MatchSuperClassNameFilter serverFilter = new MatchSuperClassNameFilter(classNameMatcher , methodNameMatcher);
        final TransformationRule springWSServerRule = new TransformationRule(serverFilter , SpringWSInterceptor.class);
        this.ruleApplier.applyInterceptor(springWSServerRule);

        final StringMatchBoot classNameMatcherNew = new StringMatchBoot(StringMatchBootType.EQUALS , SpringWSConstants.SPRING_WS_RECIEVER_NEW);
        final StringMatchBoot methodNameMatcherNew = new StringMatchBoot(StringMatchBootType.EQUALS , "dispatch");
        // The newer receiver is matched by exact class name on dispatch and routed to
        // SpringWSInterceptorPost2dot0 instead of SpringWSInterceptor.
        final MatchClassNameFilter serverFilterNew = new MatchClassNameFilter(classNameMatcherNew , methodNameMatcherNew);
        final TransformationRule springWSServerRuleNew = new TransformationRule(serverFilterNew, SpringWSInterceptorPost2dot0.class);
        this.ruleApplier.applyInterceptor(springWSServerRuleNew);

        /*
         * Also instrument Spring MVC request handling.
         */
        final StringMatchBoot classNameMatcherRest = new StringMatchBoot(StringMatchBootType.EQUALS , "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter");
        final StringMatchBoot methodNameMatcherRest = new StringMatchBoot(StringMatchBootType.EQUALS , "handleInternal");
        final MatchClassNameFilter serverFilterRest = new MatchClassNameFilter(classNameMatcherRest , methodNameMatcherRest);
        // Spring MVC's handleInternal receives the servlet request as its first argument, which is
        // the argument SpringWSInterceptorPost2dot0 reads as its message context or request.
        final TransformationRule springWSServerRuleRest = new TransformationRule(serverFilterRest, SpringWSInterceptorPost2dot0.class);
        this.ruleApplier.applyInterceptor(springWSServerRuleRest);
    }

    /**
     * Applies the client side rules: the REST template's execute() and doExecute(),
     * WebServiceTemplate.marshalSendAndReceive(), the Castor descriptor resolver methods and
     * AbstractClientHttpRequest.execute().
     */
    private void applyClientRules()
    {
        final StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                SpringWSConstants.SPRING_WS_REST_TEMPLATE);
        final StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,"execute");
        // This rule matches by method name only, with no parameter types. The same interceptor
        // class is used for execute and for doExecute below.
        final MatchClassNameFilter clientFilter = new MatchClassNameFilter(classNameMatcher , methodNameMatcher);
        final TransformationRule springRESTClientRule = new TransformationRule(clientFilter, SpringRestClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springRESTClientRule);
        
        final StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS,
                SpringWSConstants.SPRING_WS_REST_TEMPLATE);
        final StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS,"doExecute");
        final MatchClassNameFilter clientFilter1 = new MatchClassNameFilter(classNameMatcher1 , methodNameMatcher1);
        final TransformationRule springRESTClientRule1 = new TransformationRule(clientFilter1, SpringRestClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springRESTClientRule1);

        final StringMatchBoot wsTemplateClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS,
                "org.springframework.ws.client.core.WebServiceTemplate");
        // Here a MethodInfo pairs the method name with a parameter-type constant instead of a bare
        // name matcher, so the match also depends on SPRING_WS_CLIENT_METHOD_PARAMS.
        final MethodInfo wsTemplateMethodInfo = new MethodInfo("marshalSendAndReceive",
                SpringWSConstants.SPRING_WS_CLIENT_METHOD_PARAMS);
        final MatchClassNameFilter wsClientFilter = new MatchClassNameFilter(wsTemplateClassMatch , wsTemplateMethodInfo);
        final TransformationRule springWSRule = new TransformationRule(wsClientFilter , SpringWebServiceClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springWSRule);
        
        // The inner descriptor cache class is named in its binary form, with '$' separating the
        // outer class from the inner class.
        final StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS,"org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl");
        final MethodInfo methodInfo = new MethodInfo("addAllDescriptors", SpringWSConstants.ADD_ALL_DESCRIPTORS_METHOD_PARAMS);
        final MatchClassNameFilter castorClassDescriptorResolverFilter = new MatchClassNameFilter(classNameMatcher2, methodInfo);
        final TransformationRule castorClassDescriptorResolverRule = new TransformationRule(castorClassDescriptorResolverFilter, CastorClassDescriptorResolverInterceptor.class);
        this.ruleApplier.applyInterceptor(castorClassDescriptorResolverRule);
               
        final StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS,"org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl");
        // Both Castor rules go to the same interceptor, and that interceptor's instance was bound
        // unconditionally in the constructor.
        final MethodInfo  methodInfo1 = new MethodInfo("setMappingLoader",SpringWSConstants.SET_MAPPING_LOADER_METHOD_PARAMS);
        final MatchClassNameFilter castorClassDescriptorResolverFilter1 = new MatchClassNameFilter(classNameMatcher3, methodInfo1);
        final TransformationRule castorClassDescriptorResolverRule1 = new TransformationRule(castorClassDescriptorResolverFilter1, CastorClassDescriptorResolverInterceptor.class);
        this.ruleApplier.applyInterceptor(castorClassDescriptorResolverRule1);
        
        final StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.springframework.http.client.AbstractClientHttpRequest");
        final StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        final MatchClassNameFilter clientFilter2 = new MatchClassNameFilter(classNameMatcher4, methodNameMatcher2);
        // AbstractClientHttpRequest.execute is routed to the correlation interceptor, separate
        // from the RestTemplate rules above that use SpringRestClientInterceptor.
        final TransformationRule rule = new TransformationRule(clientFilter2, SpringRestClientCorrelationInterceptor.class);
        this.ruleApplier.applyInterceptor(rule);
    }

    @Override
    protected IADLogger getLogger()
    {
        // The superclass receives this class's logger, the same logger the BCIRuleApplier uses.
        return SpringWSRuleApplier.logger;
    }

}
