/*
 * Treats a JMS message send as an exit call and supports both message headers and OpenTelemetry
 * for it. createCurrentExitCall gets the message and any explicit destination from the subclass
 * hooks getMessageObject and getDestination, then records the destination name, type and vendor on
 * a JMSCurrentExitCall. Host resolution and correlation both run at method begin, so the header is
 * written to the message before the send body executes. getHeaderCarrier pairs the producer with
 * the message, and setHeaderOnCarrier unpacks that pair. The same message object feeds the
 * propagator, while span attributes and span name are read back from the recorded exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

public abstract class AJMSExitPointInterceptor extends AFastTransactionExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.jms.AJMSExitPointInterceptor");
    /**
     * Exact producer class name whose destination name is fetched by a separate lookup when the
     * normal lookup gives an empty name.
     */
    private static final String QPID_MESSAGE_PRODUCER_CLASS = "org.apache.qpid.client.BasicMessageProducer";
        
    /**
     * Builds the correlation header in produceCorrelationHeader.
     */
    private final TxCorrelator txCorrelator;

    /**
     * JMS messageSend methods would need to be slightly different if they target Jakarta-based JMS vs. javax-based JMS.
     */
    private final boolean jakartaMessaging;

    /**
     * jakartaMessaging is fixed for the life of the instance and decides which message class
     * JMSMessageReflector resolves in createCurrentExitCall.
     */
    public AJMSExitPointInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator, boolean jakartaMessaging)
    {
        super(args);
        this.txCorrelator = txCorrelator;
        this.jakartaMessaging = jakartaMessaging;
    }
    
    /**
     * Builds the exit call at send time: it borrows a cached message wrapper, reads the
     * destination and vendor from it, copies them into a JMSCurrentExitCall, and returns the
     * wrapper to the cache.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    	JMSCurrentExitCall jmsExitCall = new JMSCurrentExitCall(this);

        // A null target yields a null exit call, so nothing is recorded for this invocation.
        Object messageSender = invokedObject;
        if (messageSender == null)
        {
            return null;
        }

        Object messageObj = getMessageObject(paramValues);

        Object destinationObj = getDestination(paramValues);

        // The wrapper is a pooled instance keyed by message class, which is why it is released at
        // the end rather than kept.
        JavaJMSMessage jmsMessage = (JavaJMSMessage)btContext.getCachedPayloadInstance(JMSMessageReflector.getMessageClass(messageObj, jakartaMessaging));
        // With no explicit destination, initOnSend gets the sender, method name and logger;
        // otherwise it gets the explicit destination object passed to the send method.
        if (destinationObj == null)
        {
            jmsMessage.initOnSend(messageObj, messageSender, methodName, logger);
        }
        else
        {
            jmsMessage.initOnSend(messageObj, messageSender, destinationObj, methodName);
        }

        JMSDestination destination = jmsMessage.getDestination();
        String destName = destination.getDestinationName();

        // The fallback runs only when both conditions hold: an empty name and a class name that
        // exactly equals the Qpid producer class.
        if(StringOperations.isEmpty(destName) && QPID_MESSAGE_PRODUCER_CLASS.equals(className)) {
            destName = jmsMessage.getDestinationNameForQPID();
        }

        jmsExitCall.setDestinationName(destName);
        jmsExitCall.setType(destination.getType());
        jmsExitCall.setVendorName(jmsMessage.getVendorName());

        // Release comes last because every value needed has already been copied into jmsExitCall;
        // reading the wrapper after this would touch a pooled instance.
        btContext.releasePayload(jmsMessage);
        return jmsExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver instance is returned whatever the arguments.
        return JMSHostResolver.getInstance();
    }

    /**
     *
     * @param arguments
     * @return the message object on which to do header insertion
     */
    public abstract Object getMessageObject(Object[] arguments);
    

    
    /**
     *
     * @param arguments
     * @return the explicit destination passed to the send method, or null if there is none
     */
    public abstract Object getDestination(Object[] arguments);

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // Element 0 is the producer and element 1 the message; setHeaderOnCarrier depends on this
        // order.
        return new Object[] {invokedObject, getMessageObject(arguments)};
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        return txCorrelator.getCorrelationHeader(context, false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // The cast holds only for carriers made by getHeaderCarrier.
        Object[] carriers = (Object[])carrier;
        Object invokedObject = carriers[0];
        Object message = carriers[1];
        JMSMessageReflector.setHeader(invokedObject, message, headerName, headerValue);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        final Object messageObject = getMessageObject(paramValues);
        // Propagation targets the same message object that header insertion uses.
        return new JMSMessagePropagator(invokedObject, messageObject);
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        // A non-JMS exit call yields an empty list.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if(currentExitCall instanceof JMSCurrentExitCall){
            final JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;
            // Semantic Conventions for Span Attributes
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", jmsCurrentExitCall.getDestinationName()));
            // The type's string form is lowercased, so a type that prints as "QUEUE" becomes
            // "queue".
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", jmsCurrentExitCall.getType().toString().toLowerCase()));
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", jmsCurrentExitCall.getVendorName().toLowerCase()));
        }
        return attributes;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Unlike produceCorrelationHeader, this builds the header from the current transaction and
        // its current exit call through TransactionCorrelator.
        final ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // For destination "orders" the name is "orders send"; a non-JMS exit call gives an empty
        // name.
        if(currentExitCall instanceof JMSCurrentExitCall){
            final JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;
            // The span name is of the format {destination} {operation} where operation is 'send'
            return new StringBuilder().append(jmsCurrentExitCall.getDestinationName()).append(" ").append("send").toString();
        }
        return "";
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        if (logger.isDebugEnabled())
            logger.debug("In JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot - for JMS message sender ");
        // Reads the exit call from txMonitor rather than the parameter and casts it, so the
        // current exit call must be a JMSCurrentExitCall.
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall)txMonitor.getCurrentExitCall();
        String destinationName = jmsExitCall.getDestinationName();
        if (logger.isDebugEnabled())
            logger.debug(" JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot Setting destination name for snapshot call[" + destinationName + "]");
        // The snapshot detail string is just the destination name.
        exitCallDetail.setDetailString(destinationName);
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation at begin and not at end means the header is on the message before it leaves.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

}
