/*
 * Brackets a marked consumer method so the iterator interceptors only act inside it. The begin
 * hook turns on the custom consumer marker in KafkaIntrospector; the end hook closes whatever
 * transaction is still open through BTHelperForQueueReceive and then removes the marker. Closing
 * comes before the cleanup so the last transaction is ended while the marker scope is still
 * active.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaMarkerMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + KafkaMarkerMethodInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra.KafkaMarkerMethodInterceptor";
    private static final String DESCRIPTION = "exit.kafka.KafkaMarkerMethodInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaMarkerMethodInterceptor.ordinal();

    private final BTHelperForQueueReceive btHelper;


    @Inject
    public KafkaMarkerMethodInterceptor(TransactionMonitoringService tms) {
        // The helper is created once per singleton and tagged as a Kafka consumer, so transactions
        // it closes are treated as queue receives.
        btHelper = new BTHelperForQueueReceive(tms, RequestDataStoreMetadataType.KAFKA_CONSUMER);
    }


    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (logger.isDebugEnabled()) {
            logger.debug("kafka consumer marker start");
        }
        // From here until the end hook, both iterator interceptors start and stop a transaction
        // for each record.
        KafkaIntrospector.setCustomConsumerMarkerEnabled(true);
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (logger.isDebugEnabled()) {
            logger.debug("kafka consumer marker end");
        }
        // Ends the transaction still open when the marked method returns, such as one started for
        // the final record, which no later iterator call would stop.
        btHelper.closeCurrentBT();
        // Removing the value, rather than setting it to false, leaves the holder unset, which
        // every reader treats as false.
        KafkaIntrospector.cleanupCustomConsumerMarkerEnabled();
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
