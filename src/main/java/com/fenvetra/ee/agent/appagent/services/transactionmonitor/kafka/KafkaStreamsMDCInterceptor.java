/*
 * Captures the Kafka Streams application id once and publishes it through KafkaIntrospector for
 * the other Kafka interceptors. At method begin, while the stored name is empty, it follows
 * processorContext().applicationId() on the intercepted object by reflection and stores the
 * result. It substitutes "KSTREAM-APPLICATION" when nothing usable comes back. Once a name is
 * stored, later calls skip the reflection, and the end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaStreamsMDCInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KafkaStreamsMDCInterceptor");

    private static final String NAME = "com.fenvetra.KafkaStreamsMDCInterceptor";

    private static final String DESC = "exit.kafka." + KafkaStreamsMDCInterceptor.class.getSimpleName();

    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamsMDCInterceptor.ordinal();

    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    @Inject
    public KafkaStreamsMDCInterceptor(KafkaStreamsConfiguration kafkaStreamsConfiguration) {
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Checked on every call, so the reflective lookup runs only until a name has been stored.
        if (StringOperations.isEmpty(KafkaIntrospector.getStreamApplicationName())) {
            KafkaIntrospector.setStreamApplicationName(getStreamApplicationName(invokedObject));
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    private String getStreamApplicationName(Object invokedObject) {
        // The two-step getter chain is resolved from a single path string, and the result may be
        // null.
        Object streamApp = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "processorContext().applicationId()");
        if (streamApp == null || streamApp.toString().isEmpty()) {
            // Fallback for a null or empty id, so the value handed to setStreamApplicationName is
            // never empty.
            return "KSTREAM-APPLICATION";
        }
        return streamApp.toString();
    }
}
