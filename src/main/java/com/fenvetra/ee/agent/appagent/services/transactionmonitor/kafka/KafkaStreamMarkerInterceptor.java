/*
 * Hooks the Kafka Streams thread run loop. On entry it turns off the custom consumer marker flag
 * and turns on the stream marker flag. On exit it closes the current BT through a queue-receive
 * helper and clears both flags. The helper is created once per instance with the Kafka consumer
 * metadata type, and no per-call state passes from the begin hook to the end hook.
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
public class KafkaStreamMarkerInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaStreamMarkerInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra.KafkaStreamMarkerInterceptor";
    private static final String DESCRIPTION = "exit.kafka.KafkaStreamMarkerInterceptor";
    /**
     * The id is the enum constant's position, so reordering that registry enum changes what
     * getInterceptorId() returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamMarkerInterceptor.ordinal();
    private final BTHelperForQueueReceive btHelper;

    @Inject
    public KafkaStreamMarkerInterceptor(TransactionMonitoringService tms) {
        // The helper keeps the injected monitoring service and is reused for every run loop this
        // singleton sees.
        this.btHelper = new BTHelperForQueueReceive(tms, RequestDataStoreMetadataType.KAFKA_CONSUMER);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (logger.isDebugEnabled()) {
            logger.debug("marker indicating kafka Stream processing start");
        }
        // switch from the custom consumer marker to the stream marker
        KafkaIntrospector.setCustomConsumerMarkerEnabled(false);
        // The custom consumer marker is switched off and the stream marker on, so the
        // consumer-side hooks see stream processing in progress.
        KafkaIntrospector.setStreamMarkerEnabled(true);

        // Returns null because onMethodEndTracked never reads its state argument.
        return null;
    }

    public void onMethodEndTracked(
            Object state,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId) {
        if (logger.isDebugEnabled()) {
            logger.debug("kafka stream processing end marker");
        }

        // thrownException and returnValue are not checked, so the same cleanup runs whatever
        // runLoop produced. The BT is closed before either flag is cleared.
        this.btHelper.closeCurrentBT();
        KafkaIntrospector.cleanupCustomConsumerMarkerEnabled();
        KafkaIntrospector.cleanupStreamMarkerEnabled();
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
}
