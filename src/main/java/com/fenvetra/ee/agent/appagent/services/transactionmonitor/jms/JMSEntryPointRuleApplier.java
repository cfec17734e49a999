/*
 * Installs bytecode rules that make JMS message delivery an entry point. The rules cover
 * MessageListener classes passing JMSClassNameFilter, CompletionListener onCompletion and
 * onException, @MessageDriven classes, Spring's ChannelPublishingJmsMessageListener and
 * SessionAwareMessageListener, plus classes named in configuration. init must run before start,
 * because it captures the service properties and subscribes to "message-listeners" changes. start
 * stores the engine and configs and, only when match-point config or transient BT config is
 * enabled, binds interceptors, registers the fixed rules, applies configured names and runs the
 * Jakarta applier. It always subscribes to the dynamic listener properties, which later add name
 * rules and retransform classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot.JMSClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingEntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMSEntryPointRuleApplier extends AEntryPointRuleApplier implements MessagingEntryExitClasses,
        IServicePropertyListener, IInstrumentationPropertyListener
{
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.jms.JMSEntryPointDelegate");
	/**
	 * Method names matched by every listener rule built here.
	 */
	public static final String ON_MESSAGE_METHOD = "onMessage";
	public static final String ON_COMPLETION_METHOD = "onCompletion";
	public static final String ON_EXCEPTION_METHOD="onException";
    /**
     * Set in start, and instrumentationPropertyChanged needs it, so that callback can only run
     * after start.
     */
    private IBCIEngineService bciEngine;

    /**
     * Batches the rules for class names from the "message-listeners" property so that they are
     * applied as one set.
     */
    private BCIRuleApplier listenerRuleApplier;
    /**
     * Captured in init and updated in place by servicePropertyChanged before addNamesFromXML reads
     * it again.
     */
    private Map<String, String> serviceProperties;

    /**
     * volatile so that values written in start are visible to property callbacks running on other
     * threads.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;
    private final JakartaMessagingEntryRuleApplier jakartaMessagingEntryRuleApplier;

    @Inject
    public JMSEntryPointRuleApplier(JakartaMessagingEntryRuleApplier jakartaMessagingEntryRuleApplier) {
        this.jakartaMessagingEntryRuleApplier = jakartaMessagingEntryRuleApplier;
    }

    /**
     * Registers this object for changes to the "message-listeners" property of
     * TransactionMonitoringService.
     */
    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager)
    {
        serviceProperties = serviceConfig.getConfigProperties();
        configManager.registerConfigPropertyChangeListener(
                "TransactionMonitoringService",
                "message-listeners", this);
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, final IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
                      final TransactionMatchPointConfig matchPointConfig,
                      final ServiceEndPointConfiguration serviceEndPointConfig)
    {
        this.bciEngine = bciEngine;
        this.listenerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        transactionMatchPointConfig= matchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;
        //Only if one of them is enabled should be continue.
        if (transactionMatchPointConfig.isEnabled() || isTransientBTConfigEnabled())
        {
            logger.info("JMS monitoring is enabled");
            bindInterceptors();
            addInterceptorForReceive(bciEngine);
            addNamesFromXML();
            new JMSClassIdentifier(snapshotService).addInterceptorForReceive();
            jakartaMessagingEntryRuleApplier.apply();
        }
        else
        {
            logger.info("JMS monitoring is not enabled");
        }
        // These subscriptions happen even when monitoring is off, so dynamic listener names still
        // reach instrumentationPropertyChanged.
        dynamicRulesManager.addListener("dynamic-message-listeners", this);
        dynamicRulesManager.addListener("completion-message-listeners", this);
    }

    /**
     * Intentionally empty; the rules are registered inside start.
     */
    @Override
    public void applyRules() {
    }

    /**
     * Matches onMessage(javax.jms.Message).
     */
    private MethodInfo getMessageListenerMethodInfo()
    {
        return new MethodInfo(ON_MESSAGE_METHOD, new String[]{"javax.jms.Message"});
    }

    /**
     * Completion listeners are matched on two methods, onCompletion(Message) and
     * onException(Message, Exception), both using CompletionListenerInterceptor.
     */
    private List<MethodInfo> getCompletionListenerMethodInfo()
    {
        List<MethodInfo> methodList = new ArrayList<MethodInfo>();
        methodList.add(new MethodInfo(ON_COMPLETION_METHOD, new String[]{ "javax.jms.Message"}));
        methodList.add(new MethodInfo(ON_EXCEPTION_METHOD, new String[]{ "javax.jms.Message", "java.lang.Exception"}));
        return methodList;
    }

    /**
     * Matches Spring's two-argument onMessage(Message, Session).
     */
    private MethodInfo getSessionAwareMessageListenerMethodInfo()
    {
        return new MethodInfo(ON_MESSAGE_METHOD, new String[]{"javax.jms.Message", "javax.jms.Session"});
    }
    
    /**
     * Runs only when the match-point config is enabled, so transient BT config alone adds no named
     * listeners. For "a.Foo,b.Bar" it applies two MatchClassNameFilter rules inside one
     * start/finish batch. A retransform failure is reported through the exception instead of being
     * thrown.
     */
    private void addNamesFromXML()
    {
    	if(transactionMatchPointConfig.isEnabled())
    	{
	        try
	        {
	            listenerRuleApplier.startApplyingNewSet();
	            for (String messageListenerClassName : StringOperations.parseCommaSeparatedString(serviceProperties
	                    .get("message-listeners")))
	            {
	                logger.info("Added rule for message listener class Name ["
	                        + messageListenerClassName + "]");
	                MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(
	                        messageListenerClassName, getMessageListenerMethodInfo());
	                TransformationRule customMessageListenerRule = new TransformationRule(
	                        customMessageListenerFilter, MessageListenerInterceptor.class);
	
	                listenerRuleApplier.applyInterceptor(customMessageListenerRule);
	            }
	            listenerRuleApplier.finishApplyingNewSet();
	        }
	        catch (UnableToRetransformException e)
	        {
	            e.sendError(logger, this.getClass().getSimpleName() + ".addNamesFromXML()");
	        }
    	}
    }

    private void bindInterceptors()
    {
        // With no injector, the listener interceptor instances are not bound.
        ServiceComponent dagger  = LifeCycleManager.getInjector();
        if(dagger != null){
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.messageListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.completionListenerInterceptor());
        }
    }

    private void addInterceptorForReceive(IBCIEngineService bciEngine)
    {
        // Candidate classes must implement javax.jms.MessageListener and also pass
        // JMSClassNameFilter.
        MatchInterfaceFilter messageListenerIntf = new MatchInterfaceFilter(
                "javax.jms.MessageListener", new JMSClassNameFilter(),
                getMessageListenerMethodInfo());

        TransformationRule messageListenerRule = new TransformationRule(
                messageListenerIntf, MessageListenerInterceptor.class);
        // The dynamic property tag links this rule to the "dynamic-message-listeners" list
        // subscribed in start.
        messageListenerRule.setDynamicProperty("dynamic-message-listeners");
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageListenerRule);

        MatchInterfaceFilter completionListenerIntf = new MatchInterfaceFilter(
                "javax.jms.CompletionListener",
                getCompletionListenerMethodInfo());

        TransformationRule completionListenerRule = new TransformationRule(
                completionListenerIntf, CompletionListenerInterceptor.class);
        completionListenerRule.setDynamicProperty("completion-message-listeners");
        bciEngine.geTransformationRuleEngine().registerTransformationRule(completionListenerRule);

        // Capture MDB implementations
        logger.info("Adding MDB Annotation onMessage rule ");
        // Matches by class annotation, so message-driven beans are caught without implementing a
        // named interface here.
        MatchClassAnnotationFilter mdbFilter = new MatchClassAnnotationFilter(
                "javax.ejb.MessageDriven", getMessageListenerMethodInfo());
        TransformationRule mdbRule = new TransformationRule(mdbFilter,
                MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(mdbRule);

        logger.info("Adding Spring Integration MDB rule ");
        MatchClassNameFilter channelPublisherFilter = new MatchClassNameFilter(
        		"org.springframework.integration.jms.ChannelPublishingJmsMessageListener", getMessageListenerMethodInfo());
        TransformationRule channelPublisherRule = new TransformationRule(channelPublisherFilter,
        		MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(channelPublisherRule);

        // This rule gets no dynamic property tag, unlike the two interface rules above.
        MatchInterfaceFilter sessionAwareListener = new MatchInterfaceFilter("org.springframework.jms.listener.SessionAwareMessageListener", getSessionAwareMessageListenerMethodInfo());
        TransformationRule sessionAwareRule = new TransformationRule(sessionAwareListener, MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(sessionAwareRule);
    }

    /**
     * For each named class, registers a class-name rule and retransforms that class at once, so an
     * already-loaded class picks up the interceptor. A failure for one name is reported and the
     * loop goes on with the next name.
     */
    public void instrumentationPropertyChanged(String propertyName,
                                               Set<String> messageListenerClassNames)
    {
        if (propertyName.equals("dynamic-message-listeners"))
        {
            for (String messageListenerClassName : messageListenerClassNames)
            {
                logger.info("Added rule for message listener class Name ["
                        + messageListenerClassName + "]");

                MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(
                        messageListenerClassName, getMessageListenerMethodInfo());
                TransformationRule customMessageListenerRule = new TransformationRule(
                        customMessageListenerFilter, MessageListenerInterceptor.class);
                bciEngine.geTransformationRuleEngine().registerTransformationRule(customMessageListenerRule);
                try
                {
                    bciEngine.retransformClassNames(new String[]{messageListenerClassName});
                }
                catch (UnableToRetransformException e)
                {
                    e.sendError(logger, this.getClass().getSimpleName() + ".instrumentationPropertyChanged()");
                }
            }
        }
        // The two property names are checked independently, and any one call matches at most one
        // of them.
        if (propertyName.equals("completion-message-listeners"))
        {
            for (String completionListenerClassName : messageListenerClassNames)
            {
                logger.info("Added rule for completion listener class Name ["
                        + completionListenerClassName + "]");

                MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(
                        completionListenerClassName, getCompletionListenerMethodInfo());
                TransformationRule customMessageListenerRule = new TransformationRule(
                        customMessageListenerFilter, CompletionListenerInterceptor.class);
                bciEngine.geTransformationRuleEngine().registerTransformationRule(customMessageListenerRule);
                try
                {
                    bciEngine.retransformClassNames(new String[]{completionListenerClassName});
                }
                catch (UnableToRetransformException e)
                {
                    e.sendError(logger, this.getClass().getSimpleName() + ".instrumentationPropertyChanged()");
                }
            }
        }
    }

    /**
     * Only "message-listeners" is acted on: the stored value is replaced, and rules are reapplied
     * unless the agent is still in premain. In that case a later start reads the stored value.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("Property changed [" + propertyName + "], val [" + newPropertyValue + "]");
        if (propertyName.equals("message-listeners"))
        {
            serviceProperties.put(propertyName, newPropertyValue);
            if(!AgentProperties.getInstance().isInPreMain())
            {
                addNamesFromXML();
            }
        }
    }
}
