/*
 * Treats the Websphere MQ get call as both an exit and an entry point, and does so only while the
 * MQ marker setting is enabled. At method begin it stops the current BT and sends its exit
 * metrics. At method end it starts a BT named after the destination read from the invoked object.
 * createCurrentExitCall describes the exit using the destination name and the invoked object's
 * exact class name, and MQHostResolver resolves the backend at method begin. Correlation is off at
 * both begin and end and the header carrier is null, so the new BT starts with empty correlation
 * headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.AEntryExitInterceptor;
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
public class WMQGetEntryExitInterceptor extends AEntryExitInterceptor implements WMQConstants
{
    private static final String NAME = "com.fenvetra.WMQGetEntryExitInterceptor";
    private static final String DESCRIPTION = "exit.mq.Get";
    private static final int ID = FastInterceptorClassRegistry.Id.WMQGetEntryExitInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.WMQGetEntryExitInterceptor");

    /**
     * Read on every begin and every end call to decide whether the interceptor acts at all.
     */
    private final WMQMarkerConfiguration configuration;
    /**
     * Returned as the backend resolver for every exit call, whatever the arguments.
     */
    private final MQHostResolver hostResolver;
    private final MQReflector reflector;

    @Inject
    public WMQGetEntryExitInterceptor(AFTEPConstructorArgs args,
                                      WMQMarkerConfiguration configuration,
                                      TransactionMonitoringService tms,
                                      IConfigManager configManager,
                                      MQHostResolver hostResolver,
                                      MQReflector reflector)
    {
        // The superclass receives the config channel taken from the config manager rather than the
        // manager itself.
        super(args, tms, configManager.getIConfigChannel());
        this.configuration = configuration;
        this.hostResolver = hostResolver;
        this.reflector = reflector;
    }

    /**
     * Treats the Get call on an MQ destination as an exit point when the MQ marker is enabled:
     * on method begin the current BT is stopped and its exit metrics are sent, on method end
     * a BT is started for the destination.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The setting is read again in onMethodEndTracked, so each half follows the value current
        // at its own call.
        if (!configuration.isMQMarkerEnabled())
        {
            return null;
        }

        stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (!configuration.isMQMarkerEnabled())
        {
            return;
        }
        // The destination name is used twice: as the transaction name, and with "receive" to build
        // the span name. The returned message is passed along with it.
        String name = reflector.getMQDestinationName(invokedObject);
        startBTWithTransactionName(invokedObject, paramValues, returnValue, getSpanName(name, "receive"), name, CorrelationHeaders.EMPTY, null);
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
        // Only a JMSCurrentExitCall copies its detail string; any other exit call leaves
        // exitCallDetail unchanged.
        if (currentExitCall instanceof JMSCurrentExitCall)
        {
            exitCallDetail.setDetailString(currentExitCall.getDetailString());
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
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
          Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Builds the exit description from the invoked MQ object: destination name from the
        // reflector, a fixed vendor name, and a type from its class name.
        JMSCurrentExitCall jmsCurrentExitCall = new JMSCurrentExitCall(this);
        if (jmsCurrentExitCall == null)
        {
            return null;
        }
        String destinationName = reflector.getMQDestinationName(invokedObject);
        jmsCurrentExitCall.setDestinationName(destinationName);
        jmsCurrentExitCall.setVendorName("Websphere MQ");
        // Compares exact class names, so a subclass of MQTopic or MQQueue is typed UNKNOWN. For
        // example, an invoked object of class com.ibm.mq.MQQueue gives QUEUE.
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
        // The backend is resolved when the get begins, before any message is returned.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // No correlation is read or written at begin or end, which matches the null header carrier
        // below.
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
        // Exit calls from this interceptor report metrics.
        return true;
    }

    @Override
    protected String getExitPointName()
    {
        return "Websphere MQ";
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue)
    {
        // Returning null gives no object from which correlation headers could be read or to which
        // they could be written.
        return null;
    }

    @Override
    protected RequestDataStoreMetadataType getDatastoreMetadataType()
    {
        return requestDatastoreMetadataType;
    }

    /**
     *  This exit will never be reported as remote event at host resolver time.
     */

    @Override
    protected void setSocketEventInCTC(Object socketEventCorrelationObject)
    {
    }
}
