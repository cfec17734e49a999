/*
 * Builds and installs the bytecode-instrumentation rules that turn HTTP servlet, filter, handler
 * and framework entry methods into monitored transaction entry points, and keeps those rules
 * current as settings change. The lifecycle has four steps. init reads service properties and
 * registers change listeners. start stores the engine and configs and creates one BCIRuleApplier
 * per rule group plus the framework-specific appliers, bindInterceptors registers interceptor
 * classes and instances, and applyRules rebuilds every group. Each group is bracketed by
 * startApplyingNewSet and finishApplyingNewSet on its own applier, so a single property change can
 * rebuild just one group, while class names arriving through dynamic instrumentation properties
 * are registered straight with the rule engine and then retransformed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListWithFirstParameterFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.coldfusion.ColdFusionBootstrapServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.GenericTransactionMethodSplitter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets.WebSocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.MuleHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12HttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyEntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequestRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects.WebObjectsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.json.JSONBindingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy.QuarkusResteasyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForJavaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForScalaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoBWAsyncCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance holds every per-group applier and both match-point configs. It also
 * listens for async-strategy switches, for the five service properties registered in init and for
 * the dynamic class-name keys registered in start, and each of those callbacks re-enters the same
 * rule-building methods.
 */
@Singleton
public class ServletRuleApplier extends AEntryPointRuleApplier
        implements IRuleApplier,
        AsyncInstrumentationStrategy.Listener,
        IServicePropertyListener,
        IInstrumentationPropertyListener {
    /**
     * The logger is looked up by a fixed name rather than by class. start hands it to most of the
     * appliers it constructs, so their messages share this category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletRuleApplier");

    /**
     * Set in init from the service config and then written by servicePropertyChanged. Every rule
     * builder reads its switches and class lists from here at build time, so a value stored during
     * premain takes effect on the next applyRules.
     */
    private Map<String, String> serviceProperties;
    /**
     * Kept from init and handed to the broker and web-objects appliers created in start.
     */
    private IConfigManager configManager;

    /**
     * There is one applier per rule group, all created in start. Keeping groups apart lets
     * servicePropertyChanged rebuild only the filter group when servlet-filter-classes changes,
     * without touching servlet or error-code rules. All stay null until start runs, which is why
     * applyMethodSplittingInterceptors and addOrRemoveRulesForFilter test for null.
     */
    private BCIRuleApplier uriCaptureRuleApplier;
    private BCIRuleApplier filterRuleApplier;
    private BCIRuleApplier servletClassesRuleApplier;
    private BCIRuleApplier splitRuleApplier;
    private BCIRuleApplier setStatusRuleApplier;
    private BCIRuleApplier servletRuleApplier;
    private BCIRuleApplier springMVCRuleApplier;
    private BCIRuleApplier hessianAndBurlapRuleApplier;
    private BCIRuleApplier jsonRuleApplier;
    private BCIRuleApplier frameworkRuleApplier;
    private BCIRuleApplier muleHttpReceiverRuleApplier;
    private ESBRuleApplier esbRuleApplier;

    /**
     * Final, so the constructor must assign it on both branches. It is null when no injector was
     * available, yet init calls into it, so init needs an injector to have been present at
     * construction.
     */
    private final PlayConfiguration playConfiguration;
    private final InfinispanConfiguration infinispanConfiguration;
    /**
     * Null unless the constructor found an injector. init registers its properties, and start
     * passes the async strategy to the Vert.x HTTP applier and registers this object as its
     * listener.
     */
    private NettyConfiguration nettyConfiguration = null;
    private AsyncInstrumentationStrategy asyncInstrumentationStrategy = null;
    private JoltRuleApplier joltRuleApplier;

    /**
     * Framework appliers filled in by start. Some are constructed there directly around the
     * engine; others come from the injector and stay null without one.
     */
    private InfinispanRuleApplier infinispanRuleApplier;
    private MuleCorrelationRuleApplier muleCorrelationRuleApplier;
    private ScalaRuleApplier scalaRuleApplier;
    private WebSocketRuleApplier websocketRuleApplier;
    private WebMethodsRuleApplier webMethodsRuleApplier;
    private WebObjectsRuleApplier webObjectsRuleApplier;
    private BrokerRuleApplier webMethodsBrokerRuleApplier;


    /**
     * These method lists are fetched once when the class loads and are shared by every rule built
     * from them. servletMethods is paired with the javax HttpServlet rule and
     * jakartaServletMethods with the jakarta one, and instrumentationPropertyChanged concatenates
     * the two.
     */
    private static final List<MethodInfo> servletMethods = ServletRuleConstants.getServletMethodInfos();

    private static final List<MethodInfo> jakartaServletMethods = ServletRuleConstants.getJakartaServletMethodInfos();

    /**
     * allDoServiceMethodInfos and allDoDispatchMethodInfos feed only the four dispatcher-servlet
     * rules in addRulesForSpringMVCDispatcher.
     */
    private static final List<MethodInfo> allDoServiceMethodInfos = ServletRuleConstants.getAllDoServiceMethodInfos();


    private static final List<MethodInfo> allDoDispatchMethodInfos = ServletRuleConstants.getAllDoDispatchMethodInfos();

    /**
     * Used only for the reactive ServletHttpHandlerAdapter rule at the end of applyServletRules.
     */
    private static final List<MethodInfo> allBaseServiceMethodInfos = ServletRuleConstants.getAllBaseServiceMethodInfos();
    /**
     * Created and initialized in init rather than start, then started from bindInterceptors with
     * the engine.
     */
    private ServletRequestRuleApplier servletRequestRuleApplier;

    /**
     * Like the other injector-supplied appliers, these are assigned in start only when
     * getServiceComponent returns a component; bindInterceptors and applyRules call each of them.
     */
    private NettyV3RuleApplier nettyV3RuleApplier;

    private NettyV4EntryRuleApplier nettyV4EntryRuleApplier;

    private MicronautHttpRuleApplier micronautHttpRuleApplier;

    private VertxHttpRuleApplier vertxHttpRuleApplier;

    private MuleHttpRuleApplier muleHttpRuleApplier;

    private TibcoBWAsyncCorrelationRuleApplier tibcoBWAsyncRuleApplier;
    private IbmBpmRuleApplier ibmBpmRuleApplier;
    private AxonRuleApplier axonRuleApplier;
    private Servlet3RuleApplier servlet3RuleApplier;

    private WSO2HttpRuleApplier wso2HttpRuleApplier;
    private QuarkusResteasyRuleApplier quarkusResteasyRuleApplier;
    /**
     * Stored by start. bindInterceptors, the rule builders and instrumentationPropertyChanged all
     * reach the rule engine through it.
     */
    private IBCIEngineService bciEngine;

    /**
     * Receives the class-to-call-type mappings added in applyServletIdentificationRules.
     */
    private ITransactionSnapshotServiceBase snapshotService;


    /**
     * Volatile so that configs replaced through the setters on another thread are seen by the next
     * rule pass. applyRules and several builders dereference transactionMatchPointConfig directly,
     * so it must be non-null once start has run.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;


    private ReactorNettyEntryRuleApplier reactorNettyEntryRuleApplier;
    private UndertowRuleApplier undertowRuleApplier;

    /**
     * A shared exclude list of class, method and descriptor triples. applyServletRules fills it
     * and attaches it to the javax HttpServlet subclass rule, and instrumentationPropertyChanged
     * attaches the same object to dynamically named classes that have entries in it.
     */
    private final ClassMethodExcludeFilter classMethodExcludeFilter = new ClassMethodExcludeFilter();

    /**
     * Returns the same static list used to build the javax servlet rules, so callers see exactly
     * the method set this class instruments under javax.
     */
    public static List<MethodInfo> getServletMethods() {
        return servletMethods;
    }

    /**
     * Only the Infinispan configuration is injected through the constructor; the Netty and Play
     * configurations and the async strategy come from the global injector through
     * getServiceComponent.
     */
    @Inject
    public ServletRuleApplier(InfinispanConfiguration infinispanConfiguration) {
        this.infinispanConfiguration = infinispanConfiguration;
        // When getServiceComponent returns null, nettyConfiguration and
        // asyncInstrumentationStrategy keep their null defaults.
        ServiceComponent dagger= getServiceComponent();
        if(dagger!=null){
            nettyConfiguration = dagger.nettyConfiguration();
            playConfiguration=dagger.playConfiguration();
            asyncInstrumentationStrategy = dagger.asyncInstrStrategyManager();
        }else{
            // The explicit null is required because playConfiguration is final and must be
            // definitely assigned on every constructor path.
            playConfiguration =null;
        }
    }

    /**
     * An overridable hook used by the constructor, start and bindInterceptors. Because the
     * constructor calls it, an override runs before any subclass field initializers have executed.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }


    /**
     * Gives other code access to the exclude list that servlet rules share, so entries added
     * through it affect later rule passes.
     */
    public ClassMethodExcludeFilter getClassMethodExcludeFilter() {
        return classMethodExcludeFilter;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        this.configManager = configManager;
        this.serviceProperties = serviceConfig.getConfigProperties();
        // These are exactly the five keys that servicePropertyChanged branches on; a change to any
        // other key does not reach that listener through this registration.
        String[] propNames = {
                "servlet-classes",
                "enable-servlet-filter",
                "servlet-filter-classes",
                "capture-error-urls",
                "capture-set-status"
        };
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propNames, this);


        // Each configuration object registers its own properties with the same config manager.
        // Both nettyConfiguration and playConfiguration are dereferenced here.
        this.infinispanConfiguration.registerConfigProperties(configManager);
        this.playConfiguration.registerConfigProperties(configManager);
        this.nettyConfiguration.registerConfigProperties(configManager);
        // A fresh request-rule applier is made on every init and initialized with the same service
        // config. bindInterceptors later starts it with the engine.
        this.servletRequestRuleApplier = new ServletRequestRuleApplier();
        this.servletRequestRuleApplier.init(serviceConfig,configManager);
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager,
                      IBCIEngineService bciEngine,
                      ITransactionSnapshotServiceBase snapshotService,
                      TransactionMatchPointConfig matchPointConfig,
                      ServiceEndPointConfiguration serviceEndPointConfig) {
        // These four fields must be set before any rule building. applyRules gates on both
        // configs, and every applier built below wraps this same engine.
        this.bciEngine = bciEngine;
        this.snapshotService = snapshotService;
        this.transactionMatchPointConfig = matchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;

        // Each BCIRuleApplier is a separate instance even though all share the logger and engine,
        // so every group keeps its own rule set and can be rebuilt alone.
        this.uriCaptureRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.filterRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.servletClassesRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.splitRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.setStatusRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.servletRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.springMVCRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.hessianAndBurlapRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.jsonRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.frameworkRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.muleHttpReceiverRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.infinispanRuleApplier = new InfinispanRuleApplier(logger, bciEngine);
        this.websocketRuleApplier = new WebSocketRuleApplier(bciEngine);
        this.webMethodsRuleApplier=new WebMethodsRuleApplier(logger,bciEngine);
        this.webMethodsBrokerRuleApplier = new BrokerRuleApplier(logger,bciEngine,configManager);
        this.webObjectsRuleApplier = new WebObjectsRuleApplier(bciEngine,configManager);
        this.joltRuleApplier = new JoltRuleApplier(logger, bciEngine);
        this.vertxHttpRuleApplier=new VertxHttpRuleApplier(bciEngine,asyncInstrumentationStrategy);
        this.muleHttpRuleApplier=new MuleHttpRuleApplier(bciEngine);
        this.tibcoBWAsyncRuleApplier=new TibcoBWAsyncCorrelationRuleApplier(bciEngine);
        this.reactorNettyEntryRuleApplier = new ReactorNettyEntryRuleApplier(bciEngine);
        this.undertowRuleApplier = new UndertowRuleApplier(bciEngine);
        // Appliers with their own dependencies come from the injector. bindInterceptors and
        // applyRules call all of them, so those later steps expect an injector to be present here.
        ServiceComponent dagger= getServiceComponent();
        if(dagger!=null){
            this.muleCorrelationRuleApplier = dagger.muleCorrelationRuleApplier();
            this.ibmBpmRuleApplier = dagger.ibmBpmRuleApplier();
            this.axonRuleApplier=dagger.axonRuleApplier();
            this.servlet3RuleApplier=dagger.getServlet3RuleApplier();
            this.scalaRuleApplier = dagger.scalaRuleApplier();
            this.micronautHttpRuleApplier=dagger.micronautHttpRuleApplier();
            this.esbRuleApplier=dagger.esbRuleApplier();
            this.nettyV3RuleApplier=dagger.nettyV3RuleApplier();
            this.nettyV4EntryRuleApplier=dagger.nettyV4EntryRuleApplier();
            this.wso2HttpRuleApplier = dagger.wso2HttpRuleApplier();
            this.quarkusResteasyRuleApplier=dagger.quarkusResteasyRuleApplier();
        }
        // Registering with the async strategy makes switchInstrumentationStrategy rerun
        // applyRules. The dynamic keys added below route class-name updates to
        // instrumentationPropertyChanged, which branches on the key it receives.
        asyncInstrumentationStrategy.registerListener(this);
        //this is a dynamic property so we need to register listener
        dynamicRulesManager.addListener("dynamic-servlet-classes", this);
        dynamicRulesManager.addListener("dynamic-servlet-filter-classes", this);
        dynamicRulesManager.addListener("servlet-classes", this);

    }

    /**
     * Must run after init and start, since it uses bciEngine, servletRequestRuleApplier and the
     * framework appliers those steps create.
     */
    @Override
    public void bindInterceptors() {
        ServiceComponent dagger= getServiceComponent();
        // Both HttpServlet base classes are lifted out of the engine's system exclusions by exact
        // name. The URI capture rules target HttpServlet.service on these very classes.
        this.bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "javax.servlet.http.HttpServlet")));
        this.bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "jakarta.servlet.http.HttpServlet")));



        //Interceptor specific setup
        InterceptorClassRegistryBoot.bindClass(JettyHandlerInterceptor.class.getName(), JettyHandlerInterceptor.class);
        // Injector-supplied interceptor instances are bound only when an injector exists. The
        // BaseServletInterceptor instance below is bound unconditionally.
        if(dagger!=null){
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getApacheHttpNioInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.servletInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpResponseTimeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpGetInputStreamInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.servletHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.filterInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jRubyFilterInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4RequestDirectorDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jdkHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheAsyncHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getDispatchServletInterceptor());

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getTibcoHttpEntryPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJettyV12HttpEntryInterceptor());

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusAsyncEntryEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusAsyncEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusHttpErrorCodeInterceptor());
        }

        // BaseServletInterceptor is registered both as a fast instance here and by class just
        // below. The URI capture rules name it as their interceptor class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BaseServletInterceptor());

        // The class bindings cover the interceptor classes named by the split, JSON, URI capture,
        // filter, JRuby filter and bootstrap-servlet rules built later.
        InterceptorClassRegistryBoot.bindClass(
                GenericTransactionMethodSplitter.class.getName(), GenericTransactionMethodSplitter.class);
        InterceptorClassRegistryBoot.bindClass(
                JSONBindingInterceptor.class.getName(), JSONBindingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                BaseServletInterceptor.class.getName(), BaseServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                FilterInterceptor.class.getName(), FilterInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                JRubyFilterInterceptor.class.getName(), JRubyFilterInterceptor.class);

        InterceptorClassRegistryBoot.bindClass(
                ColdFusionBootstrapServletInterceptor.class.getName(), ColdFusionBootstrapServletInterceptor.class);


        //Interceptor specific setup
        muleCorrelationRuleApplier.bindInterceptors();
        // After the local bindings, each framework applier registers its own interceptors. The
        // Axon applier is the only one bound through its entry-specific method.
        this.infinispanRuleApplier.bindInterceptors();
        this.webMethodsBrokerRuleApplier.bindInterceptors();
        this.webObjectsRuleApplier.bindInterceptors();
        this.nettyV3RuleApplier.bindInterceptors();
        this.nettyV4EntryRuleApplier.bindInterceptors();
        this.micronautHttpRuleApplier.bindInterceptors();

        this.vertxHttpRuleApplier.bindInterceptors();
        this.muleHttpRuleApplier.bindInterceptors();

        this.ibmBpmRuleApplier.bindInterceptors();
        this.axonRuleApplier.bindEntryInterceptors();

        this.servlet3RuleApplier.bindInterceptors();
        this.reactorNettyEntryRuleApplier.bindInterceptors();
        this.undertowRuleApplier.bindInterceptors();

        this.scalaRuleApplier.bindInterceptors();
        this.wso2HttpRuleApplier.bindInterceptors();

        // The request-rule applier is started last, with the engine stored by start.
        servletRequestRuleApplier.start(bciEngine);

    }

    /**
     * A plain alias for applyRules. unapply below does no work, so each applier's current set
     * stays as it is until a later pass replaces it.
     */
    @Override
    public void apply() {
        applyRules();
    }

    @Override
    public void unapply() {
    }

    /**
     * Servlet-specific groups are rebuilt only when the match-point config, an end-point config or
     * the transient BT config is enabled. The receiver, ESB, URI capture, error-code and
     * framework-applier steps run on every pass.
     */
    @Override
    public void applyRules() {
        try {
            // The end-point part logs null when no end-point config was set, instead of
            // dereferencing it.
            logger.info("Apply servlet entry point monitoring = " + transactionMatchPointConfig.isEnabled() +
                            ", apply service end point config = " + (null != serviceEndPointConfig ? serviceEndPointConfig.isEnabled() : null));
            // For example, with match points disabled but a non-null, enabled end-point config,
            // all servlet groups are still rebuilt.
            if (transactionMatchPointConfig.isEnabled() || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled()) {
                applyServletRules();
                applyServletIdentificationRules();
                // Split, filter, servlet-class, URI capture and error-code rules throw
                // UnableToRetransformException instead of catching it. A failure in any of them
                // jumps to the catch below and skips every later step in this pass, whereas the
                // builders that catch their own failure let the pass continue.
                applyMethodSplittingInterceptors(transactionMatchPointConfig);
                applyMethodSplittingInterceptorsForTransientBT();
                applyJSONInterceptors();
                applyServletExcludes();
                addRulesForFilters();
                addRulesForServletFilterBasedFrameworks();
                addRulesForSpringMVCDispatcher();
                addRulesForHessianAndBurlap();
                addRulesForServletClasses();
            }

            addRulesForMuleHTTPReceiver();
            addRulesForESB();

            // URI capture and error-code rules depend on service properties, so they are also
            // rebuilt on their own when servicePropertyChanged sees capture-error-urls or
            // capture-set-status.
            applyURICaptureRule(); // responsible for resolving req uri and params
            applyHttpErrorCodeFilter();
            this.scalaRuleApplier.apply();
            this.infinispanRuleApplier.applyRules(logger);
            this.websocketRuleApplier.applyRules();
            this.webMethodsRuleApplier.applyRules();
            this.webObjectsRuleApplier.apply();
            this.joltRuleApplier.apply();
            this.webMethodsBrokerRuleApplier.applyRules();
            this.nettyV3RuleApplier.applyRules();
            this.nettyV4EntryRuleApplier.applyRules();
            this.micronautHttpRuleApplier.applyRules();

            this.vertxHttpRuleApplier.applyRules();
            this.muleHttpRuleApplier.applyRules();
            this.tibcoBWAsyncRuleApplier.applyRules();

            this.ibmBpmRuleApplier.applyRules();
            this.axonRuleApplier.applyEntryRules();

            this.servlet3RuleApplier.applyRules();
            this.reactorNettyEntryRuleApplier.applyRules();
            this.undertowRuleApplier.applyRules();
            this.wso2HttpRuleApplier.applyRules();

        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Called by the async strategy that start registered with. Whichever strategy is chosen, every
     * group is rebuilt through a full applyRules.
     */
    @Override
    public void switchInstrumentationStrategy(boolean isConstructorStrategy) {
        logger.info("Switching async instrumentation to "
                + (isConstructorStrategy ? "constructor" : "executor") + " strategy");
        applyRules();
    }

    /**
     * Adds two correlation rules in one set: the HTTP receiver worker's processRequest taking an
     * HttpRequest, and the transport template's routeEvent. They are rebuilt on every pass,
     * whatever the match-point gate says.
     */
    private void addRulesForMuleHTTPReceiver() {
        try {
            muleHttpReceiverRuleApplier.startApplyingNewSet();
            logger.info("Applying Mule HTTP Receiver rules");
            // Mule 3 http receiver
            MatchClassNameFilter muleHttpFilter = new MatchClassNameFilter("org.mule.transport.http.HttpMessageReceiver$HttpWorker",
                    new MethodInfo("processRequest", new String[]{"org.mule.transport.http.HttpRequest"}));
            TransformationRule muleHttpRule = new TransformationRule(muleHttpFilter, MuleHTTPServerCorrelationInterceptor.class);
            muleHttpReceiverRuleApplier.applyInterceptor(muleHttpRule);

            ClassMethodFilter mule34HttpFilter = new MatchClassNameFilter("org.mule.transport.AbstractTransportMessageProcessTemplate",
                    new MethodInfo("routeEvent", "org.mule.api.MuleEvent", new String[]{"org.mule.api.MuleEvent"}));
            TransformationRule mule34HttpRule = new TransformationRule(mule34HttpFilter, Mule34HttpServerCorrelationInterceptor.class);
            muleHttpReceiverRuleApplier.applyInterceptor(mule34HttpRule);
            muleHttpReceiverRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addRulesForMuleHTTPReceiver()");
        }
    }


    /**
     * The Hessian and Burlap servlets are matched by exact class name on the base service method,
     * both routed to ServletInterceptor.
     */
    private void addRulesForHessianAndBurlap() {
        try {
            hessianAndBurlapRuleApplier.startApplyingNewSet();

            MatchClassNameFilter hessianServletFilter = new MatchClassNameFilter("com.caucho.hessian.server.HessianServlet",
                    ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule hessianServletRule = new TransformationRule(hessianServletFilter, ServletInterceptor.class);
            this.hessianAndBurlapRuleApplier.applyInterceptor(hessianServletRule);

            MatchClassNameFilter burlapServletFilter = new MatchClassNameFilter("com.caucho.burlap.server.BurlapServlet",
                    ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule burlapServletRule = new TransformationRule(burlapServletFilter, ServletInterceptor.class);
            this.hessianAndBurlapRuleApplier.applyInterceptor(burlapServletRule);

            hessianAndBurlapRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addRulesForHessianAndBurlap()");
        }
    }


    /**
     * Builds one servletRuleApplier set. It holds the HttpServlet subclass rules for both
     * namespaces, then exact-name rules for the faces servlet, the receiver servlet, a JSP base,
     * three Jetty handler classes, the Apache NIO handler interface, a vendor NIO handler and
     * Spring's reactive servlet adapter. Subclasses may override it.
     */
    protected void applyServletRules() {
        try {
            servletRuleApplier.startApplyingNewSet();

            // Servlet and all that extend it
            MatchSuperClassNameFilter extendsServletMatchFilter = new MatchSuperClassNameFilter(
                    "javax.servlet.http.HttpServlet",
                    servletMethods);
            TransformationRule extendsServletRule = new TransformationRule(extendsServletMatchFilter, ServletInterceptor.class);
            // This dynamic-property key is the same one start registers with DynamicRulesManager,
            // and instrumentationPropertyChanged handles class names arriving under it.
            extendsServletRule.setDynamicProperty("dynamic-servlet-classes");

            // Each entry is a class name, a method name and a JVM method descriptor.
            // "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"
            // means a method taking a javax request and response and returning void, so overloads
            // with other parameters are not excluded. These four entries are added again on every
            // call to this method.
            classMethodExcludeFilter.
                    addClassMethodPairToExclude("com.lombardisoftware.servlet.GenerateCoachNGServlet", "doGet",
                            "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            classMethodExcludeFilter.
                    addClassMethodPairToExclude("com.lombardisoftware.servlet.ControllerServlet", "doGet",
                            "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");

            classMethodExcludeFilter.
                    addClassMethodPairToExclude("com.ibm.bpm.coachflow.servlet.CFEControllerServlet", "doPost",
                            "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");

            classMethodExcludeFilter.
                    addClassMethodPairToExclude("weblogic.servlet.FutureResponseServlet", "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            // Only the javax subclass rule carries the exclude filter; the jakarta rule below has
            // none, which fits the javax-only descriptors above.
            extendsServletRule.setExcludedClassMethodFilter(classMethodExcludeFilter);
            this.servletRuleApplier.applyInterceptor(extendsServletRule);





            MatchSuperClassNameFilter extendsServletMatchFilter1 = new MatchSuperClassNameFilter(
                    "jakarta.servlet.http.HttpServlet",
                    jakartaServletMethods);
            TransformationRule extendsServletRule1 = new TransformationRule(extendsServletMatchFilter1, ServletInterceptor.class);
            extendsServletRule1.setDynamicProperty("dynamic-servlet-classes");
            this.servletRuleApplier.applyInterceptor(extendsServletRule1);
            // FacesServlet
            this.bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                    new SystemExcludeOverride(
                            new StringMatchBoot(StringMatchBootType.EQUALS, "javax.faces.webapp.FacesServlet"))); // to override exclude rule

            MatchClassNameFilter jsfServletFilter = new MatchClassNameFilter("javax.faces.webapp.FacesServlet", ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule jsfServletRule = new TransformationRule(jsfServletFilter, ServletInterceptor.class);
            this.servletRuleApplier.applyInterceptor(jsfServletRule);

            // Mule Receiver Servlet
            MatchClassNameFilter muleServletFilter = new MatchClassNameFilter("org.mule.transport.servlet.MuleReceiverServlet",
                    servletMethods);
            TransformationRule muleServletRule = new TransformationRule(muleServletFilter, ServletInterceptor.class);
            this.servletRuleApplier.applyInterceptor(muleServletRule);

            // WLS Servlet
            MatchClassNameFilter wlsJSPClassMatchFilter= new MatchClassNameFilter("weblogic.servlet.jsp.JspBase",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "service"));
            TransformationRule wlsJSPRule= new TransformationRule(wlsJSPClassMatchFilter, ServletInterceptor.class);
            this.servletRuleApplier.applyInterceptor(wlsJSPRule);


            // A four-parameter signature shared by the three older Jetty rules. The array is later
            // reassigned for Jetty 12's three-parameter handle.
            String[] signature = new String[]{"java.lang.String", "org.eclipse.jetty.server.Request",
                    "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse"};
            // Jetty servlet
            MatchClassNameFilter jettyServletFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandler",
                    new MethodInfo("doHandle", signature));
            TransformationRule jettyServletRule = new TransformationRule(jettyServletFilter,
                    JettyHandlerInterceptor.class);
            this.servletRuleApplier.applyInterceptor(jettyServletRule);

            // Jetty handler list
            MatchClassNameFilter jettyHandlerListFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.HandlerList",
                    new MethodInfo("handle", signature));
            TransformationRule jettyHandlerListRule = new TransformationRule(jettyHandlerListFilter,
                    JettyHandlerInterceptor.class);
            this.servletRuleApplier.applyInterceptor(jettyHandlerListRule);

            // Jetty handler collection
            MatchClassNameFilter jettyHandlerCollectionFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandlerCollection",
                    new MethodInfo("handle", signature));
            TransformationRule jettyHandlerCollectionRule = new TransformationRule(jettyHandlerCollectionFilter,
                    JettyHandlerInterceptor.class);
            this.servletRuleApplier.applyInterceptor(jettyHandlerCollectionRule);

            // Jetty 12 handler collection
            signature = new String[]{"org.eclipse.jetty.server.Request", "org.eclipse.jetty.server.Response",
                    "org.eclipse.jetty.util.Callback"};
            // Same class as the previous rule but a different signature. handle(Request, Response,
            // Callback) goes to JettyV12HttpEntryInterceptor, while the four-argument handle above
            // goes to JettyHandlerInterceptor.
            jettyHandlerCollectionFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandlerCollection",
                    new MethodInfo("handle", signature));
            jettyHandlerCollectionRule = new TransformationRule(jettyHandlerCollectionFilter,JettyV12HttpEntryInterceptor.class);
            this.servletRuleApplier.applyInterceptor(jettyHandlerCollectionRule);

            // Apache HTTP NIO Service Endpoint
            MatchInterfaceFilter nioFilter = new MatchInterfaceFilter("org.apache.http.nio.NHttpServiceHandler",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "requestReceived"));
            TransformationRule nioRule = new TransformationRule(nioFilter, ApacheHttpNioInterceptor.class);
            this.servletRuleApplier.applyInterceptor(nioRule);

            MatchClassNameFilter tibcoNioFilter = new MatchClassNameFilter("com.tibco.bw.service.binding.bwhttp.httpcomponents.BwHttpRequestHandler",
                    new StringMatchBoot(StringMatchBootType.EQUALS,"handle"));
            TransformationRule tibcoNioRule = new TransformationRule(tibcoNioFilter, TibcoHttpEntryPointInterceptor.class);
            this.servletRuleApplier.applyInterceptor(tibcoNioRule);

            //spring.ServletHttpHandlerAdapter
            MatchClassNameFilter filter = new MatchClassNameFilter("org.springframework.http.server.reactive.ServletHttpHandlerAdapter",
                    allBaseServiceMethodInfos);
            TransformationRule rule = new TransformationRule(filter, ServletInterceptor.class);
            this.servletRuleApplier.applyInterceptor(rule);

            // Reached only when every applyInterceptor above returned. On a failure the catch
            // reports it, and finishApplyingNewSet is not called for this pass.
            servletRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyServletRules()");
        }
    }


    /**
     * Throws instead of catching, so applyRules aborts its pass while servicePropertyChanged
     * reports the failure. The sendError rules are always added for both namespaces; the setStatus
     * and Play rules depend on capture-set-status.
     */
    protected void applyHttpErrorCodeFilter() throws UnableToRetransformException {
        setStatusRuleApplier.startApplyingNewSet();
        // Error code
        AMethodFilter sendErrorMethodFilter = new MethodNameListWithFirstParameterFilter(CollectionHelper.createSingletonSet("sendError"), "int");
        MatchInterfaceFilter sendErrorCodeFilter = new MatchInterfaceFilter("javax.servlet.http.HttpServletResponse",
                sendErrorMethodFilter);
        TransformationRule errorCodeRule;
        errorCodeRule = new TransformationRule(sendErrorCodeFilter, ServletHttpErrorCodeInterceptor.class);
        this.setStatusRuleApplier.applyInterceptor(errorCodeRule);

        sendErrorCodeFilter = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletResponse",
                sendErrorMethodFilter);
        errorCodeRule = new TransformationRule(sendErrorCodeFilter, ServletHttpErrorCodeInterceptor.class);
        this.setStatusRuleApplier.applyInterceptor(errorCodeRule);

        // The value goes to safeParseBoolean with true as the second argument.
        // servicePropertyChanged stores "true" for an empty update of this key, so an empty update
        // keeps capture on.
        String captureSetStatusEnabled = this.serviceProperties.get("capture-set-status");
        if (StringOperations.safeParseBoolean(captureSetStatusEnabled, true)) {
            logger.info("Capturing HttpServletResponse.setStatus() calls");
            MatchInterfaceFilter setStatusFilter = new MatchInterfaceFilter("javax.servlet.http.HttpServletResponse",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "setStatus"));
            TransformationRule errorCodeRule1 = new TransformationRule(setStatusFilter, ServletHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(errorCodeRule1);

            MatchInterfaceFilter setStatusFilter1 = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletResponse",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "setStatus"));
            TransformationRule errorCodeRule2 = new TransformationRule(setStatusFilter1, ServletHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(errorCodeRule2);
            logger.info("Applying rule to capture Play related error codes");
            // The trailing $ is the Scala companion-object class name, so invokeBlock is matched
            // on that object's class.
            MatchClassNameFilter playForScalaRequestTracker = new MatchClassNameFilter("play.api.mvc.Action$",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "invokeBlock"));
            TransformationRule playForScalaRequestTrackerRule = new TransformationRule(playForScalaRequestTracker,
                    PlayForScalaHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(playForScalaRequestTrackerRule);

            MatchClassNameFilter playForScalaSetStatusFilter = new MatchClassNameFilter("play.api.mvc.Results$Status",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "apply"));
            TransformationRule playForScalaErrorCodeRule = new TransformationRule(playForScalaSetStatusFilter,
                    PlayForScalaHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(playForScalaErrorCodeRule);

            // Two Java-side rules share the Play-for-Java interceptor but hook different points:
            // JavaAction.createResult and ServerResultUtils.prepareCookies.
            MatchClassNameFilter playForJavaSetStatusFilter = new MatchClassNameFilter("play.core.j.JavaAction",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "createResult"));
            TransformationRule playForJavaErrorCodeRule = new TransformationRule(playForJavaSetStatusFilter,
                    PlayForJavaHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(playForJavaErrorCodeRule);

            MatchClassNameFilter playV3ForJavaSetStatusFilter = new MatchClassNameFilter("play.core.server.common.ServerResultUtils",
                    new StringMatchBoot(StringMatchBootType.EQUALS, "prepareCookies"));
            TransformationRule playV3ForJavaErrorCodeRule = new TransformationRule(playV3ForJavaSetStatusFilter,
                    PlayForJavaHttpErrorCodeInterceptor.class);
            this.setStatusRuleApplier.applyInterceptor(playV3ForJavaErrorCodeRule);
        }
        setStatusRuleApplier.finishApplyingNewSet();
    }

    /**
     * On every gated pass, registers class-to-call-type mappings so snapshots label these base
     * classes as SERVLET under the given names. This step calls the snapshot service directly and
     * uses no applier set.
     */
    private void applyServletIdentificationRules() {
        this.snapshotService.addClassMapping("javax.servlet.http.HttpServlet", CallType.SERVLET, "HTTPServlet");
        this.snapshotService.addClassMapping("jakarta.servlet.http.HttpServlet", CallType.SERVLET, "HTTPServlet");
        this.snapshotService.addClassMapping("javax.faces.webapp.FacesServlet", CallType.SERVLET, "JSFServlet");
        this.snapshotService.addClassMapping("org.apache.jasper.runtime.HttpJspBase", CallType.SERVLET, "JSPBaseervlet");
        this.snapshotService.addClassMapping("weblogic.servlet.jsp.JspBase", CallType.SERVLET, "JSPBaseServlet");
        this.snapshotService.addClassMapping("com.ibm.ws.jsp.runtime.HttpJspBase", CallType.SERVLET, "JSPBaseServlet");
    }

    /**
     * Public and driven by applyRules, but callable with another config. A null splitRuleApplier
     * means start has not run, and then nothing happens. All split rules, from the given config
     * and from the transient one, go into a single set.
     */
    public void applyMethodSplittingInterceptors(TransactionMatchPointConfig transactionConfig)
            throws UnableToRetransformException {
        if (splitRuleApplier != null) {
            this.splitRuleApplier.startApplyingNewSet();
            // Each definition's match-point rule is cast to ServletMatchRule. Definitions without
            // a method-split config add nothing.
            for (CustomMatchPointDefinition transaction : transactionConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                applySplitterInterceptor((ServletMatchRule) transaction.getMatchPointRule());
            }
            TransactionMatchPointConfig transientConfig = getTransientBTMatchPointConfig();
            // A reference comparison: when the transient config is the very same object as the
            // given one, its definitions are not added a second time.
            if (transientConfig != null && transientConfig != transactionConfig) {
                for (CustomMatchPointDefinition transaction : transientConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                    applySplitterInterceptor((ServletMatchRule) transaction.getMatchPointRule());
                }
            }
            this.splitRuleApplier.finishApplyingNewSet();
        }
    }


    /**
     * When a transient config exists, the split set is rebuilt again by calling the method above
     * with the main config. Inside that call the transient definitions are picked up through
     * getTransientBTMatchPointConfig.
     */
    public void applyMethodSplittingInterceptorsForTransientBT()
            throws UnableToRetransformException {
        TransactionMatchPointConfig config = getTransientBTMatchPointConfig();
        if (null != config) {
            applyMethodSplittingInterceptors(transactionMatchPointConfig);
        }
    }


    /**
     * Turns one rule's split config into an exact-name rule on the configured class that routes to
     * GenericTransactionMethodSplitter.
     */
    private void applySplitterInterceptor(ServletMatchRule servletMatchRule) {
        if (servletMatchRule.getMethodSplitConfig() != null) {
            String methodName = servletMatchRule.getMethodSplitConfig().getMethodName();
            //methodName may carry a parameter list, e.g. 'name(com.foo.Http[])'; strip it off
            int idxOpen = methodName.indexOf('(');
            // For example, "handle(com.foo.Http[])" has '(' at index 6, so the rule matches
            // "handle". A name with no '(' gives -1 and is used unchanged, and one starting with
            // '(' gives 0 and is also left as is.
            if (idxOpen > 0) {
                methodName = methodName.substring(0, methodName.indexOf('('));
            }
            MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(
                    servletMatchRule.getMethodSplitConfig().getClassName(),
                    new StringMatchBoot(StringMatchBootType.EQUALS, methodName)
            );

            TransformationRule rule = new TransformationRule(
                    matchClassNameFilter, GenericTransactionMethodSplitter.class);


            this.splitRuleApplier.applyInterceptor(rule);
            // The debug message prints the configured method name, including any parameter list
            // that was stripped for matching.
            if (logger.isDebugEnabled()) {
                logger.debug("added transaction split rule for["
                        + servletMatchRule.getMethodSplitConfig().getClassName() + "]"
                        + " - method [" + servletMatchRule.getMethodSplitConfig().getMethodName() + "]");
            }
        }
    }


    private void applyJSONInterceptors() {
        try {
            // When the engine reports JSON rules disabled, the method returns before
            // startApplyingNewSet, so the JSON set from an earlier pass is left as it was.
            if (this.bciEngine.isJSONRulesDisabled()) {
                return;
            }
            this.jsonRuleApplier.startApplyingNewSet();

            // A single INLIST match over the string "get, getString" selects the JSONObject
            // getters for the binding interceptor.
            MatchClassNameFilter jsonFilter =
                    new MatchClassNameFilter("org.json.JSONObject",
                            new StringMatchBoot(StringMatchBootType.INLIST, "get, getString"));
            TransformationRule jsonRule = new TransformationRule(jsonFilter, JSONBindingInterceptor.class);
            this.jsonRuleApplier.applyInterceptor(jsonRule);

            this.jsonRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyJSONInterceptors()");
        }
    }

    /**
     * On every gated pass, adds exact-name custom excludes to the rule engine for the container
     * default servlet, the JSP servlet, a file servlet and the GWT RPC base servlet. These
     * excludes belong to no applier set.
     */
    private void applyServletExcludes() {
        this.bciEngine.geTransformationRuleEngine().addCustomExclude(
                new CustomExclude(
                        new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.catalina.servlets.DefaultServlet")));
        this.bciEngine.geTransformationRuleEngine().addCustomExclude(
                new CustomExclude(
                        new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.jasper.servlet.JspServlet")));
        this.bciEngine.geTransformationRuleEngine().addCustomExclude(
                new CustomExclude(
                        new StringMatchBoot(StringMatchBootType.EQUALS, "weblogic.servlet.FileServlet")));
        this.bciEngine.geTransformationRuleEngine().addCustomExclude(
                new CustomExclude(
                        new StringMatchBoot(StringMatchBootType.EQUALS, "com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet")));
    }

    /**
     * Acts only when match-point monitoring itself is enabled, even if applyRules entered its
     * gated block through the end-point or transient config. Each comma-separated class name
     * yields two exact-name rules, one for javax and one for jakarta servlet methods, so
     * "com.a.Foo,com.b.Bar" gives four rules in one set.
     */
    protected void addRulesForServletClasses() throws UnableToRetransformException {
        if (transactionMatchPointConfig.isEnabled()) {
            List<String> servletClassNames = StringOperations.parseCommaSeparatedString(
                    serviceProperties.get("servlet-classes"));
            // An empty list still runs the start and finish pair with no rules between them.
            this.servletClassesRuleApplier.startApplyingNewSet();

            for (String servletClassName : servletClassNames) {
                logger.info("Adding servlet rules for [" + servletClassName + "]");

                MatchClassNameFilter servFilter = new MatchClassNameFilter(servletClassName, servletMethods);
                TransformationRule servletRule =
                        new TransformationRule(servFilter, ServletInterceptor.class);
                this.servletClassesRuleApplier.applyInterceptor(servletRule);

                MatchClassNameFilter servFilter1 = new MatchClassNameFilter(servletClassName, jakartaServletMethods);
                TransformationRule servletRule1 =
                        new TransformationRule(servFilter1, ServletInterceptor.class);
                this.servletClassesRuleApplier.applyInterceptor(servletRule1);
            }
            servletClassesRuleApplier.finishApplyingNewSet();
        }
    }

    /**
     * Adds four rules in one set: exact-name and superclass matches on the dispatcher servlet,
     * each once for the doService method list and once for the doDispatch list.
     */
    private void addRulesForSpringMVCDispatcher() {
        // DispatcherServlet and any that extend it
        try {
            springMVCRuleApplier.startApplyingNewSet();
            logger.info("Adding SPRING MVC dispatcher rules");

            MatchClassNameFilter springMVCFilter = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                    allDoServiceMethodInfos);
            TransformationRule springMVCRule = new TransformationRule(springMVCFilter, ServletInterceptor.class);
            this.springMVCRuleApplier.applyInterceptor(springMVCRule);

            MatchClassNameFilter springMVCFilter1 = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                    allDoDispatchMethodInfos);
            TransformationRule springMVCRule1 = new TransformationRule(springMVCFilter1, ServletInterceptor.class);
            this.springMVCRuleApplier.applyInterceptor(springMVCRule1);

            logger.info("Adding SPRING MVC dispatcher super class rules");
            MatchSuperClassNameFilter extendsSpringMVCFilter = new MatchSuperClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                    allDoServiceMethodInfos);
            TransformationRule extendsSpringMVCRule = new TransformationRule(extendsSpringMVCFilter, ServletInterceptor.class);
            this.springMVCRuleApplier.applyInterceptor(extendsSpringMVCRule);

            MatchSuperClassNameFilter springMVCFilter11 = new MatchSuperClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                    allDoDispatchMethodInfos);
            TransformationRule springMVCRule11 = new TransformationRule(springMVCFilter11, ServletInterceptor.class);
            this.springMVCRuleApplier.applyInterceptor(springMVCRule11);

            springMVCRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addRulesForSpringMVCDispatcher()");
        }
    }

    /**
     * Delegates to the injected ESB applier, which builds its own rules. It runs on every pass,
     * outside the gate in applyRules.
     */
    private void addRulesForESB() {
        this.esbRuleApplier.applyRules();
    }

    /**
     * Unlike applyRules, this gate ignores the service end-point config, so with only end-point
     * monitoring on, filter rules are not rebuilt. When it does run, interface-wide filter rules
     * are added only if isServletFilterEnabled, while named filter classes are always added.
     */
    private void addRulesForFilters() throws UnableToRetransformException {
        if (transactionMatchPointConfig.isEnabled() ||  isTransientBTConfigEnabled()) {

            filterRuleApplier.startApplyingNewSet();

            if (isServletFilterEnabled()) {
                applyFilterRules();
            }

            applyFilterClassNames();
            // Called from applyRules and from servicePropertyChanged for both
            // servlet-filter-classes and enable-servlet-filter, so a change to either rebuilds the
            // whole filter set.
            filterRuleApplier.finishApplyingNewSet();
        }
    }



    /**
     * Any one of three sources turns interface-wide filter interception on: the service property,
     * the match-point config's naming-scheme property, or the transient config's.
     * Boolean.parseBoolean treats null and anything other than "true" in any case as false, so an
     * absent key counts as off.
     */
    private boolean isServletFilterEnabled() {
        boolean enableFilterServicePropsFlag = Boolean.parseBoolean(serviceProperties.get("enable-servlet-filter"));
        boolean enableFilterTxDefFlag =
                transactionMatchPointConfig.getDiscoveryConfig() != null
                        && Boolean.parseBoolean((String)
                        transactionMatchPointConfig.getDiscoveryConfig().getNamingSchemeProperties()
                                .get("enable-servlet-filter"));

        // getTransientBTMatchPointConfig is called up to three times here, and each null check
        // guards the next dereference.
        boolean isTransientBTFilterConfigEnabled = (getTransientBTMatchPointConfig() != null)
                && (getTransientBTMatchPointConfig().getDiscoveryConfig() != null)
                && Boolean.parseBoolean((String) getTransientBTMatchPointConfig().getDiscoveryConfig()
                .getNamingSchemeProperties().get("enable-servlet-filter"));
        return enableFilterServicePropsFlag || enableFilterTxDefFlag || isTransientBTFilterConfigEnabled;
    }

    /**
     * The comma-separated servlet-filter-classes list gives two exact-name rules per class, one
     * for the javax filter method and one for the jakarta filter method. Both are added to
     * whatever filter set the caller has started.
     */
    private void applyFilterClassNames() {
        // Rules for Custom filters which are added to application
        for (String filterClassName : StringOperations.parseCommaSeparatedString(
                serviceProperties.get("servlet-filter-classes"))) {
            logger.info("Adding javax filter rules for [" + filterClassName + "]");
            MatchClassNameFilter servFilter = new MatchClassNameFilter(filterClassName, ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule = new TransformationRule(servFilter, FilterInterceptor.class);
            this.filterRuleApplier.applyInterceptor(filterRule);

            logger.info("Adding jakarta filter rules for [" + filterClassName + "]");
            MatchClassNameFilter servFilter1 = new MatchClassNameFilter(filterClassName, ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
            TransformationRule filterRule1 = new TransformationRule(servFilter1, FilterInterceptor.class);
            this.filterRuleApplier.applyInterceptor(filterRule1);
        }
    }

    /**
     * Matches every implementation of the javax and jakarta Filter interfaces, and both rules
     * carry the dynamic-servlet-filter-classes key. It must run between startApplyingNewSet and
     * finishApplyingNewSet on filterRuleApplier, as both of its callers ensure.
     */
    protected void applyFilterRules() {
        logger.info("Enabling Rules to intercept all javax servlet filters");
        MatchInterfaceFilter filterFilter =
                new MatchInterfaceFilter("javax.servlet.Filter", ServletRuleConstants.FILTER_METHOD_INFO);
        TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
        filterRule.setDynamicProperty("dynamic-servlet-filter-classes");
        this.filterRuleApplier.applyInterceptor(filterRule);

        logger.info("Enabling Rules to intercept all jakarta servlet filters");

        MatchInterfaceFilter filterFilter1 =
                new MatchInterfaceFilter("jakarta.servlet.Filter", ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
        TransformationRule filterRule1 = new TransformationRule(filterFilter1, FilterInterceptor.class);
        filterRule1.setDynamicProperty("dynamic-servlet-filter-classes");
        this.filterRuleApplier.applyInterceptor(filterRule1);
    }

    /**
     * The public path for a replaced config. A null filterRuleApplier means start has not run yet.
     */
    public void addOrRemoveRulesForFilter(TransactionMatchPointConfig transactionConfig) throws UnableToRetransformException {
        if (this.filterRuleApplier == null) {
            return;
        }

        // When the config is disabled, nothing is done at all, so any filter rules applied earlier
        // stay in place. A set holding only the explicitly named filter classes is pushed for an
        // enabled config without the filter flag.
        if (transactionConfig.isEnabled()) {
            // Reads the flag only from the passed config, not from the service property or the
            // transient config that isServletFilterEnabled also consults.
            boolean enableFilterTxDefFlag = transactionConfig.getDiscoveryConfig() != null &&
                    Boolean.parseBoolean((String) transactionConfig.getDiscoveryConfig().getNamingSchemeProperties().get("enable-servlet-filter"));
            if (enableFilterTxDefFlag) {
                this.filterRuleApplier.startApplyingNewSet();
                applyFilterRules();
                applyFilterClassNames();
                this.filterRuleApplier.finishApplyingNewSet();
            } else {
                //clear any previously applied all-filter rules
                this.filterRuleApplier.startApplyingNewSet();
                //only explicitly named filter classes are kept
                applyFilterClassNames();
                this.filterRuleApplier.finishApplyingNewSet();
            }
        }
    }

    /**
     * Adds exact-name filter rules for Wicket, Tapestry 5, Solr and JRuby Rack, plus a
     * bootstrap-servlet rule on the base service method. All go into one framework set rebuilt on
     * each gated pass.
     */
    private void addRulesForServletFilterBasedFrameworks() {
        // Apache Wicket
        try {
            frameworkRuleApplier.startApplyingNewSet();
            MatchClassNameFilter filterFilter =
                    new MatchClassNameFilter("org.apache.wicket.protocol.http.WicketFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
            this.frameworkRuleApplier.applyInterceptor(filterRule);

            // Tapestry 5
            MatchClassNameFilter filterFilter1 =
                    new MatchClassNameFilter("org.apache.tapestry5.TapestryFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule1 = new TransformationRule(filterFilter1, FilterInterceptor.class);
            this.frameworkRuleApplier.applyInterceptor(filterRule1);

            // Apache Solr
            MatchClassNameFilter filterFilter2 =
                    new MatchClassNameFilter("org.apache.solr.servlet.SolrDispatchFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule2 = new TransformationRule(filterFilter2, FilterInterceptor.class);
            this.frameworkRuleApplier.applyInterceptor(filterRule2);

            // Jruby Rack Filter
            MatchClassNameFilter filterFilter3 =
                    new MatchClassNameFilter("org.jruby.rack.RackFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            // The JRuby Rack filter is routed to its own interceptor instead of FilterInterceptor.
            TransformationRule filterRule3 = new TransformationRule(filterFilter3, JRubyFilterInterceptor.class);
            this.frameworkRuleApplier.applyInterceptor(filterRule3);

            // ColdFusion Bootstrap Servlet
            MatchClassNameFilter filter = new MatchClassNameFilter("coldfusion.bootstrap.BootstrapServlet",
                    ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule rule = new TransformationRule(filter, ColdFusionBootstrapServletInterceptor.class);
            // Only this rule in the framework set is marked with setBCIFixerExclude.
            rule.setBCIFixerExclude();
            this.frameworkRuleApplier.applyInterceptor(rule);

            frameworkRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addRulesForServletFilterBasedFrameworks()");
        }
    }

    /**
     * capture-error-urls is off only when present and not "true" in any case: absent means
     * capture, "TRUE" means capture, "no" means off. The result is pushed to the transaction
     * monitor, and when capture is on, two MATCHES_CLASS rules on HttpServlet.service route to
     * BaseServletInterceptor.
     */
    protected void applyURICaptureRule() throws UnableToRetransformException {
        uriCaptureRuleApplier.startApplyingNewSet();
        String captureErrorURLsEnabled = serviceProperties.get("capture-error-urls");
        // When capture is off, the set is still started and finished, with no rules between.
        if (captureErrorURLsEnabled != null && !Boolean.parseBoolean(captureErrorURLsEnabled)) {
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(false);

        } else {
            logger.info("Applying URI Capture rules");
            // javax
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(true);
            BCIMatchRule rule = new BCIMatchRule(
                    POJOMatchTypeBoot.MATCHES_CLASS, "javax.servlet.http.HttpServlet", "service",
                    Arrays.asList(ServletRuleConstants.SERVLET_REQUEST_PARAMS),
                    BaseServletInterceptor.class);
            this.uriCaptureRuleApplier.applyInterceptor(rule);

            // jakarta
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(true);
            BCIMatchRule rule1 = new BCIMatchRule(
                    POJOMatchTypeBoot.MATCHES_CLASS, "jakarta.servlet.http.HttpServlet", "service",
                    Arrays.asList(ServletRuleConstants.JAKARTA_SERVLET_REQUEST_PARAMS),
                    BaseServletInterceptor.class);
            this.uriCaptureRuleApplier.applyInterceptor(rule1);
        }
        uriCaptureRuleApplier.finishApplyingNewSet();
    }

    /**
     * Each branch stores the new value, replacing an empty value with a per-key default, then
     * rebuilds only the affected group. During premain the value is only stored, and the next
     * applyRules reads it from serviceProperties.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Applying property " + propertyName + ", " + newPropertyValue);
        try {
            if (propertyName.equals("servlet-classes")) {
                // An empty servlet-classes becomes "", which yields no class names when the
                // servlet-class set is rebuilt.
                serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, ""));
                if (!AgentProperties.getInstance().isInPreMain()) {
                    addRulesForServletClasses();
                }
            } else if (propertyName.equals("servlet-filter-classes")) {
                serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, ""));
                if (!AgentProperties.getInstance().isInPreMain()) {
                    addRulesForFilters();
                }
            } else if (propertyName.equals("enable-servlet-filter")) {
                // Empty enable-servlet-filter and capture-error-urls values become "false"; an
                // empty capture-error-urls therefore turns error-URL capture off.
                serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "false"));
                if (!AgentProperties.getInstance().isInPreMain()) {
                    addRulesForFilters();
                }
            } else if (propertyName.equals("capture-error-urls")) {
                serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "false"));
                if (!AgentProperties.getInstance().isInPreMain()) {
                    applyURICaptureRule();
                }
            } else if (propertyName.equals("capture-set-status")) {
                serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "true"));
                if (!AgentProperties.getInstance().isInPreMain()) {
                    applyHttpErrorCodeFilter();
                }
            }
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".servicePropertyChanged()");
        }
    }

    /**
     * Handles class names delivered under the dynamic keys registered in start. Rules are
     * registered straight with the rule engine, outside any applier set, and then all named
     * classes are retransformed in one call.
     */
    public void instrumentationPropertyChanged(String propertyName, Set<String> classNames) {
        try {
            if (propertyName.equals("dynamic-servlet-classes")) {
                // The capacity is the sum of both list sizes. Each dynamic class gets a single
                // rule whose method list covers both javax and jakarta servlet methods, unlike
                // addRulesForServletClasses, which makes two rules per class.
                List<MethodInfo> allServletMethods = new ArrayList<MethodInfo>(servletMethods.size() + jakartaServletMethods.size());
                allServletMethods.addAll(servletMethods);
                allServletMethods.addAll(jakartaServletMethods);
                for (String servletClassName : classNames) {
                    logger.info("registering servlet rule for " + servletClassName);
                    MatchClassNameFilter servFilter = new MatchClassNameFilter(servletClassName, allServletMethods);
                    TransformationRule servletRule = new TransformationRule(servFilter, ServletInterceptor.class);
                    // The shared exclude filter is attached only when it holds an entry for this
                    // exact class name.
                    if (classMethodExcludeFilter.hasClassMethodExcludeFilter(servletClassName)) {
                        servletRule.setExcludedClassMethodFilter(classMethodExcludeFilter);
                    }
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(servletRule);
                }
                bciEngine.retransformClassNames(classNames.toArray(new String[]{}));
            } else if (propertyName.equals("dynamic-servlet-filter-classes") && isServletFilterEnabled()) {
                List<MethodInfo> allFilterMethods = Arrays.asList(ServletRuleConstants.FILTER_METHOD_INFO, ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
                for (String filterClassName : classNames) {
                    logger.info("registering servlet filter rule for:" + filterClassName);
                    MatchClassNameFilter filterFilter = new MatchClassNameFilter(filterClassName, allFilterMethods);
                    TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(filterRule);
                }
                bciEngine.retransformClassNames(classNames.toArray(new String[]{}));
            }
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".instrumentationPropertyChanged()");
        }
    }


    /**
     * Only replaces the reference. Rules are not rebuilt until applyRules or another rebuild
     * method runs.
     */
    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    /**
     * Likewise only stores the reference. A null value makes isServiceEndPointConfigEnabled return
     * false.
     */
    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }



    /**
     * A null config counts as disabled, so applyRules can run without any end-point config.
     */
    private boolean isServiceEndPointConfigEnabled() {
        return null != serviceEndPointConfig && serviceEndPointConfig.isEnabled();
    }
}
