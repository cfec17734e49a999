/*
 * Marks the Websphere MQ put call as an exit point. createCurrentExitCall records the destination
 * name, vendor and destination type of the invoked MQ object, and MQHostResolver resolves the
 * backend when the call begins. Snapshot details carry the destination name as their detail
 * string. Correlation is off at begin and end and the header carrier is null, so nothing is added
 * to the outgoing message. The exit is flagged as a backend call marker and as a metrics reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WMQPutExitPointInterceptor extends AFastTransactionExitPointInterceptor implements WMQConstants
{
    private static final Class[] STRING_SETTER_CLASS_PARAM = new Class[] { String.class, String.class};

    private static final String NAME = "com.fenvetra.WMQPutExitPointInterceptor";
    private static final String DESCRIPTION = "exit.mq.Put";
    private static final int ID = FastInterceptorClassRegistry.Id.WMQPutExitPointInterceptor.ordinal();
    /**
     * Used only for the debug line in addBackendCallDetailsForSnapshot.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.WMQPutExitPointInterceptor");

    private final MQHostResolver hostResolver;
    private final MQReflector reflector;

    @Inject
    public WMQPutExitPointInterceptor(AFTEPConstructorArgs args, MQHostResolver hostResolver, MQReflector reflector)
    {
        // Only the shared constructor arguments go to the superclass; the resolver and reflector
        // are kept here for the overrides below.
        super(args);
        this.hostResolver = hostResolver;
        this.reflector = reflector;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue)
    {
        // Null means no carrier exists into which correlation headers could be injected.
        return null;
    }

    /**
     * Flags this exit as a backend call marker.
     */
    protected boolean isBackendCallMarker()
    {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(
        CurrentExitCall currentExitCall,
        Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        Throwable thrownException,
        Object returnValue,
        SnapshotExitCall exitCallDetail)
    {
        // With no invoked object the detail string is left unset.
        if (invokedObject == null)
        {
            return;
        }
        Object messageDestinationObj = invokedObject;
        // The invoked object itself is the MQ destination, so its name becomes the snapshot detail
        // string.
        String destinationName = reflector.getMQDestinationName(messageDestinationObj);
        exitCallDetail.setDetailString(destinationName);
        if (logger.isDebugEnabled())
        {
            logger.debug("addBackendCallDetailsForSnapshot - setting destination :" + destinationName);
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
        Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Builds the same description as the get interceptor: destination name, the fixed vendor
        // "Websphere MQ", and a type from the exact class name of the invoked object.
        JMSCurrentExitCall jmsCurrentExitCall = new JMSCurrentExitCall(this);
        if (jmsCurrentExitCall == null)
        {
            return null;
        }
        String destinationName = reflector.getMQDestinationName(invokedObject);
        jmsCurrentExitCall.setDestinationName(destinationName);
        jmsCurrentExitCall.setVendorName("Websphere MQ");
        // An invoked object of class com.ibm.mq.MQTopic gives TOPIC. Any class other than the two
        // names checked here, including subclasses, gives UNKNOWN.
        if ("com.ibm.mq.MQTopic".equals(ReflectionUtility.getClassName(invokedObject)))
        {
            jmsCurrentExitCall.setType(MessageDestinationType.TOPIC);
        }
        else if ("com.ibm.mq.MQQueue".equals(ReflectionUtility.getClassName(invokedObject)))
        {
            jmsCurrentExitCall.setType(MessageDestinationType.QUEUE);
        }
        else
        {
            jmsCurrentExitCall.setType(MessageDestinationType.UNKNOWN);
        }
        return jmsCurrentExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        // The same resolver instance is returned for every call.
        return hostResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        // Host resolution happens when the put begins.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Transaction correlation is skipped at both begin and end of the put.
        return false;
    }
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }
    @Override
    protected boolean isMetricsReporter()
    {
        // Put exit calls report metrics.
        return true;
    }

    @Override
    protected String getExitPointName()
    {
        return "Websphere MQ";
    }
}
