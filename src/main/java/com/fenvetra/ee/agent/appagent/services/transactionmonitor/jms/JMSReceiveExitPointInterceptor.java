/*
 * Tracks JMS receive calls as backend exit calls when a business transaction is active. When no
 * transaction is active, it can instead start one, or continue an upstream one, from the received
 * message. That second path applies only while the thread is inside a JMS entry marker and receive
 * correlation covers the receiver class. If a transaction is active under those same conditions,
 * method begin ends it, so that method end, finding no current transaction, starts one from the
 * returned message. Backend resolution unwraps wrapper consumers and records vendor, destination
 * type and name on the JMSCurrentExitCall held by the transaction monitor. Snapshot details, span
 * attributes and span names all read those values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchTypeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.GenericJMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JMSReceiveExitPointInterceptor extends ATransactionExitPointInterceptor implements IBasicRequestReflector {
    
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSReceiveExitPointInterceptor");
    private static final String NAME = "com.fenvetra.JMSReceiveExitPointInterceptor";
    private static final String DESCRIPTION = "entry.jms.Receive";
    /**
     * Receiver class names for which receive correlation applies even when the monitor's
     * on-receive correlation setting is off. Filled once by the static block and only read
     * afterwards.
     */
    private static final Set<String> OOTB_JMS_RECEIVE_CLASSES = new HashSet<String>();
    /**
     * Both values are captured once, when the interceptor is built. The delegate is checked for
     * null before every begin or end call, so without one no transaction is started or ended here.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
    private final ITransactionDemarcator delegate = TransactionMonitoringService.getTransactionDelegate();
    /**
     * Chooses between the jakarta.jms and javax.jms interface names in initJMSDestination, and is
     * passed to every JavaJMSMessage built here.
     */
    private final boolean jakartaMessaging;

    //OOTB JMS classes which are candidates for BT Start
    static {
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsMessageConsumer");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsQueueReceiver");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsTopicSubscriber");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsxSessionImp");
    }
    
    /**
     * Defaults to the javax.jms interface names.
     */
    public JMSReceiveExitPointInterceptor() {
        this(false);
    }

    public JMSReceiveExitPointInterceptor(boolean jakartaMessaging) {
        this.jakartaMessaging = jakartaMessaging;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }
    
    /*
     * Overriding createCurrentExitCall as we want JMSCurrentExitCall for this interceptor as 
     * VendorName and DestinationName are need to be set for JMS exit calls
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(MethodExecutionEnvironment env){
        // getBackendResolver, addBackendCallDetailsForSnapshot and the span-attribute method cast
        // the monitor's current exit call to JMSCurrentExitCall, which this factory provides.
        return new JMSCurrentExitCall(this);
    }
    
    /**
     * With an active transaction, a correlated receive inside a JMS entry marker ends that
     * transaction instead of tracking an exit call. Any other receive goes to normal exit
     * tracking. With no transaction, a request context left on the thread is removed.
     */
    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext.getCurrentTransaction() != null) {
            // Returning here also skips ordinary exit tracking for this call.
            if (delegate == null) {
                logger.debug("Delegate is null! Is the Agent initialized?");
                return;
            }
            if (isReceiveCorrelation(env.getClassName()) && btContext.isInJMSEntryMarker()) {
                // The end call has to match how the transaction began: continued from an upstream
                // header, or originated locally.
                if (btContext.getCurrentTransaction().isContinuingTransaction()) {
                    delegate.endContinuingTransactionAndRemoveCurrentThread();
                } else {
                    delegate.endOriginatingTransactionAndRemoveCurrentThread();
                }
            } else {
                super.onMethodBeginTracked(env);
            }
        } else {
            if (btContext != null && btContext.getCurrentRequestContext() != null) {
                transactionMonitor.removeRequestContext();
            }
        }
    }

    /**
     * The active-transaction case only completes exit tracking. The no-transaction case may begin
     * a transaction, using the message that receive returned.
     */
    @Override
    public void onMethodEndTracked(MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext.getCurrentTransaction() != null) {
            super.onMethodEndTracked(env);
        } else {
            if (isReceiveCorrelation(env.getClassName()) && btContext.isInJMSEntryMarker() /* if entry point */) {
                Object message = env.getReturnValue();
                // JMS receive methods return null when no message arrives, for example on a
                // timed-out receive(long). In that case nothing is started.
                if (message == null) {
                    logger.debug("JMS message is null. Returning.");
                    return;
                }
                // Global discovery excludes are checked before any transaction is begun, so an
                // excluded destination never starts one.
                if (isExcluded(env)) {
                    logger.trace("BT is excluded from discovery");
                    return;
                }
                if (delegate == null) {
                    logger.debug("Delegate is null! Is the Agent initialized?");
                    return;
                }
                // If the received message carries the correlation header, the transaction is begun
                // or continued from it. The returned flag tells whether an upstream transaction
                // was continued.
                CorrelationHeaders txHeaders = getNonHttpCorrelation(message);
                String txHeader = txHeaders.getSingularityHeader();
                if (txHeader != null) {
                    String transactionName = getTransactionName(env);
                    boolean isContinuing = delegate.beginOrContinueTransactionAndAddCurrentThread(transactionName, null,
                            txHeader, "JMS");
                    if (!btContext.isInJMSEntryMarker()) { //if exit point
                        if (isContinuing) {
                            delegate.endContinuingTransactionAndRemoveCurrentThread();
                        } else {
                            delegate.endOriginatingTransactionAndRemoveCurrentThread();
                        }
                    }
                } else if (btContext.isInJMSEntryMarker()) {
                    String transactionName = getTransactionName(env);
                    delegate.beginOriginatingTransactionAndAddCurrentThread(transactionName, null, "JMS");
                }
            }
        }
    }

    /**
     * True for the listed classes regardless of configuration, and for every class once on-receive
     * correlation is enabled.
     */
    private boolean isReceiveCorrelation(String className) {
        return OOTB_JMS_RECEIVE_CLASSES.contains(className) || transactionMonitor.isEnableOnReceiveCorrelation();  
    }

    /**
     * Builds "vendor destination" from the received message and the receiver. For vendor vendorX
     * and destination orders the result is "vendorX orders". With no vendor it is "orders", with
     * no destination "vendorX " with a trailing space, and with neither the empty string.
     */
    @VisibleForTesting
    protected String getTransactionName(MethodExecutionEnvironment env) {
        JavaJMSMessage javaJMSMessage = new JavaJMSMessage(jakartaMessaging);
        javaJMSMessage.initOnSend(env.getReturnValue(), env.getInvokedObject(),env.getMethodName(), logger);

        StringBuilder builder = new StringBuilder();
        if (StringOperations.isNotEmpty(javaJMSMessage.getVendorName())) {
            builder.append(javaJMSMessage.getVendorName());
            builder.append(" ");
        }
        
        JMSDestination destination = javaJMSMessage.getDestination();
        if ((destination != null) && StringOperations.isNotEmpty(destination.getDestinationName())) {
            builder.append(destination.getDestinationName());
        }
        return builder.toString();
    }

    /**
     * Any failure while reading the property is logged at debug level and yields null, so callers
     * see a missing header rather than an exception.
     */
    public String getHeader(Object instance, String headerName) {
        String transactionHeader = null;
        try {
            transactionHeader = JMSMessageReflector.getStringProperty(instance, headerName);
            if (logger.isDebugEnabled()) {
                logger.debug("In JMS Receiver continuing tx header read [" + transactionHeader + "]");
            }
        } catch (Exception e) {
            logger.debug("Error in reading tx header", e);
        }
        return transactionHeader;
    }

    /**
     * Unwraps known wrapper consumers so that the vendor and destination describe the underlying
     * provider's consumer. It then fills both into the current exit call and returns a host
     * resolver built over the same exit call.
     */
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment methodEnv, IRequestDataStore currentRequestContext) {
        Object messageReceiver = methodEnv.getInvokedObject();
        // Matched by exact class name. If reading the inner "consumer" field fails, the wrapper
        // itself is used, and a warning is logged only when the exception is not flagged as
        // cached.
        if (messageReceiver.getClass().getName().equals("org.hornetq.ra.HornetQRAMessageConsumer")) {
            try {
                messageReceiver = ReflectionUtility.getField(messageReceiver, "consumer");
            } catch (ReflectionException e) {
                if(!e.isCached()) 
                    logger.warn("Error getting HornetQ consumer object", e);
            }
        }
        // Any class whose name contains the pooled JMS package is unwrapped by
        // pooledJmsGetMessageReceiverObject.
        if(messageReceiver.getClass().getName().contains("org.messaginghub.pooled.jms")){
            messageReceiver = pooledJmsGetMessageReceiverObject(messageReceiver);
        }
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) transactionMonitor.getCurrentExitCall();
        jmsCurrentExitCall.setVendorName(JMSProviderResolver.getVendorName(messageReceiver.getClass().getName()));
        initJMSDestination(messageReceiver, jmsCurrentExitCall);
        return new GenericJMSHostResolver(methodEnv, jmsCurrentExitCall);
    }

    @VisibleForTesting
    protected void initJMSDestination(Object messageReceiver, JMSCurrentExitCall jmsCurrentExitCall){
        try {
            if(isJBossMessagingReceiver(messageReceiver)) {
                initJBossMessagingDestination(messageReceiver, jmsCurrentExitCall);
            } else {
                MessageDestinationType type = MessageDestinationType.UNKNOWN;
                String name = "Unresolved Destination";
                if(jakartaMessaging) {
                    if (ReflectionUtility.isAssignableFrom("jakarta.jms.QueueReceiver", messageReceiver)) {
                        type= MessageDestinationType.QUEUE;
                        name = (String) ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getQueue", "getQueueName"});
                    } else if(ReflectionUtility.isAssignableFrom("jakarta.jms.TopicSubscriber", messageReceiver)){
                        type= MessageDestinationType.TOPIC;
                        name = (String) ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getTopic", "getTopicName"});
                    }
                } else {
                    if (ReflectionUtility.isAssignableFrom("javax.jms.QueueReceiver", messageReceiver)) {
                        type= MessageDestinationType.QUEUE;
                        name = (String) ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getQueue", "getQueueName"});
                    } else if(ReflectionUtility.isAssignableFrom("javax.jms.TopicSubscriber", messageReceiver)){
                        type= MessageDestinationType.TOPIC;
                        name = (String) ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getTopic", "getTopicName"});
                    } 
                }
                // Still unresolved, so the destination's type string is read. A non-null result
                // marks the destination as temporary, whatever the text says. A type string
                // containing "topic" in any case, such as "TEMP_TOPIC", gives TOPIC; anything else
                // gives QUEUE.
                if (name.equals("Unresolved Destination")) {
                    String typeString = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(messageReceiver, new String[]{"getDestination()", "getDestinationTypeAsString()"});
                    if (logger.isDebugEnabled()) {
                        logger.debug("unresolved destination type resolved to: " + typeString + " " + name);
                    }
                    if (typeString != null) {
                        jmsCurrentExitCall.setIsTemporaryDestination(true);
                        type = typeString.toLowerCase().contains("topic") ? MessageDestinationType.TOPIC : MessageDestinationType.QUEUE;
                        name = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(messageReceiver, new String[]{"getDestination()", "getPhysicalName()"});
                        if (logger.isDebugEnabled()) {
                            logger.debug("unresolved destination resolved to: " + name);
                        }
                        // An empty physical name keeps the placeholder, so the destination name is
                        // never set to an empty string on this path.
                        if (StringOperations.isEmpty(name)) {
                            name = "Unresolved Destination";
                        }
                    }
                }
                jmsCurrentExitCall.setType(type);
                jmsCurrentExitCall.setDestinationName(name);
            }
        } catch (Exception e) {
            logger.error("Error in resolving destination for receiver class [" + messageReceiver + "]", e);   
        }  
    }

    /**
     * Unwraps in up to two steps: a JmsPoolJMSConsumer yields its pooled consumer, and a
     * JmsPoolMessageConsumer yields its underlying messageConsumer. Each step runs only when its
     * type matches, so a JmsPoolMessageConsumer passed in takes only the second step. If a step
     * throws, the object reached so far is returned.
     */
    protected Object pooledJmsGetMessageReceiverObject(Object messageReceiver){
        try {
            final boolean isDebug = logger.isDebugEnabled();
            if (ReflectionUtility.isAssignableFrom("org.messaginghub.pooled.jms.JmsPoolJMSConsumer", messageReceiver)) {
                if (isDebug) {
                    logger.debug("Getting [consumer] field of type JmsPoolMessageConsumer from" + messageReceiver.getClass().getName());
                }
                messageReceiver = ReflectionUtility.getField(messageReceiver, "consumer");
            }
            if (ReflectionUtility.isAssignableFrom("org.messaginghub.pooled.jms.JmsPoolMessageConsumer", messageReceiver)) {
                if (isDebug) {
                    logger.debug("Getting [messageConsumer] field from" + messageReceiver.getClass().getName());
                }
                messageReceiver = ReflectionUtility.getField(messageReceiver, "messageConsumer", true);
            }
        } catch (Exception e) {
            if(logger.isDebugEnabled()) {
                logger.debug("Error getting consumer object from pooled MessageConsumer", e);
            }
        }
        return messageReceiver;
    }

    /**
     * Exact name comparison, so subclasses of that consumer take the generic path.
     */
    private boolean isJBossMessagingReceiver(Object messageReceiver){
        return "org.jboss.jms.client.JBossMessageConsumer".equals(messageReceiver.getClass().getName());
    }
    
    /**
     * isQueue is checked before isTopic, and a destination answering false to both stays UNKNOWN.
     * Reflection errors propagate to initJMSDestination, which logs them.
     */
    private void initJBossMessagingDestination(Object messageReceiver,
            JMSCurrentExitCall jmsCurrentExitCall) throws ReflectionException {
        Object destination = ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getDelegate", "getDestination"});
        Boolean isQueue = (Boolean) ReflectionUtility.invokeMethod(destination, "isQueue");
        MessageDestinationType type = MessageDestinationType.UNKNOWN;
        if (isQueue) {
            type = MessageDestinationType.QUEUE;
        } else {
            Boolean isTopic = (Boolean) ReflectionUtility.invokeMethod(destination, "isTopic");
            if (isTopic) {
                type = MessageDestinationType.TOPIC;
            }
        }
        String name = (String) ReflectionUtility.invokeSimpleGetter(destination, "getName");
        jmsCurrentExitCall.setType(type);
        jmsCurrentExitCall.setDestinationName(name);
    }

    /**
     * Together with the null header carrier below, this means the receive side writes no
     * correlation header. It only reads one from the received message in onMethodEndTracked.
     */
    @Override
    protected boolean isTransactionCorrelator() {
        return false;
    }
    
    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        return null;
    }

    /**
     * Resolves the destination on demand if backend resolution has not set a name yet. The
     * snapshot detail can still be null when resolution fails.
     */
    @VisibleForTesting
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) transactionMonitor.getCurrentExitCall();
        if (jmsCurrentExitCall.getDestinationName() == null) {
            initJMSDestination(env.getInvokedObject(), jmsCurrentExitCall);
        }
        String destinationName = jmsCurrentExitCall.getDestinationName();
        if (logger.isDebugEnabled()) {
            logger.debug(" JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot Setting destination name for snapshot call["+ destinationName +"]");   
        }
        exitCallDetail.setDetailString(destinationName);
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Matches the received message against each discovery exclude rule, using the JMS entry
     * point's acceptor matcher, and returns true on the first match. With no discovery config or
     * an empty exclude list it returns false. The acceptor must be a JMSTransactionAcceptor for
     * the cast to succeed.
     */
    boolean isExcluded(MethodExecutionEnvironment env) {
        JavaJMSMessage javaJMSMessage = new JavaJMSMessage(jakartaMessaging);
        javaJMSMessage.initOnSend(env.getReturnValue(), env.getInvokedObject(), env.getMethodName(), logger);

        if (TransactionMonitoringService.getEntryPointDelegate("JMS").getTransactionConfig().getDiscoveryConfig() == null) {
            return false;
        }

        for (final ExcludeRule exclude : TransactionMonitoringService.getEntryPointDelegate("JMS").getTransactionConfig().getDiscoveryConfig()
                .getExcludes()) {
            IMatchPointRuleMatcher messageMatcher = ((JMSTransactionAcceptor) TransactionMonitoringService.getEntryPointDelegate("JMS").getTransactionAcceptor()).getEntryPointRuleMatcher();
            if (TransactionMatchTypeHelper.matchRule(messageMatcher.matchPayLoad(javaJMSMessage, exclude.getMatchPointRule(), exclude.getName(), true))) {
                logger.debug("Matched Global Exclude" + exclude.getName());
                return true;
            }
        }
        return false;
    }
    

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Attribute values are lowercased; for example a QUEUE type gives messaging.destination.kind
     * "queue". The destination value comes from getJMSDestinationName, so temporary destinations
     * appear only by type.
     */
    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;

        attributes.add(otelSdk.createOtelSpanAttribute(
                "messaging.system", jmsCurrentExitCall.getVendorName().toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute(
                "messaging.destination.kind", jmsCurrentExitCall.getType().toString().toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute(
                "messaging.destination", getJMSDestinationName(jmsCurrentExitCall)));
       
        return attributes;
    }

    /**
     * For example "orders receive", or "Temporary topic receive" for a temporary topic. Exit calls
     * of other types get an empty name.
     */
    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        if(currentExitCall instanceof JMSCurrentExitCall) {
            JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;
            return new StringBuilder().append(getJMSDestinationName(jmsCurrentExitCall))
                    .append(" ")
                    .append("receive").toString();
        }
        return "";
    }

    /**
     * For a temporary destination the name is replaced by "Temporary " plus the lowercased type,
     * e.g. "Temporary queue". Otherwise the recorded destination name is returned.
     */
    private String getJMSDestinationName(JMSCurrentExitCall exitCall) {
        String destinationType = exitCall.getType().toString().toLowerCase();
        return (exitCall.getIsTemporaryDestination()) ? "Temporary " + destinationType : 
            exitCall.getDestinationName();
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }
}
