package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs around the old low-level consumer's fetch (kafka.consumer.SimpleConsumer.fetch): records
 * the broker "host:port" the consumer fetches from for this thread, so the fetched data's exit
 * call (KafkaConsumerV9LowLevelExitInterceptor) can name its backend, and clears it afterwards.
 */
@Singleton
public class KafkaConsumerV9LowLevelMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaConsumerV9LowLevelMethodInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.KafkaConsumerV9LowLevelMethodInterceptor";
    private static final String DESC = "exit.kafka." + KafkaConsumerV9LowLevelMethodInterceptor.class.getSimpleName();

    @Inject
    public KafkaConsumerV9LowLevelMethodInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        try {
            // host() and port() are read by reflection. A null port still yields a value such as
            // "broker1:null"; a normal one gives "broker1:9092".
            Object host = ReflectionUtility.invokeMethod(invokedObject, "host");
            Object port = ReflectionUtility.invokeMethod(invokedObject, "port");
            // Without a host nothing is recorded for this fetch.
            if (host != null) {
                KafkaIntrospector.setBrokerUrl(host + ":" + port);
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to read the broker of " + className, e);
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Cleared after each fetch so that a later exit call on this thread does not pick up this
        // broker.
        KafkaIntrospector.cleanupBrokerUrl();
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The fetch result is not needed at method end.
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
