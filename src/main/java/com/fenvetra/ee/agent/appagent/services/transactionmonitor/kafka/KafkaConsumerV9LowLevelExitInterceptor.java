/*
 * Exit interceptor for the low-level consumer. It forwards to the shared Kafka exit logic only
 * when consumer monitoring is enabled and KafkaIntrospector reports a single broker URL set, and
 * returns null otherwise. KafkaCurrentExitCall recognizes this class, takes the topic from the
 * first parameter and takes the broker from the introspector's stored URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaConsumerV9LowLevelExitInterceptor extends AKafkaExitInterceptor {

    /**
     * This string is the logger name and is separate from NAME below.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaV9LowLevelConsumerExitInterceptor");
    private static final String NAME="com.fenvetra.KafkaV9LowLevelConsumerExitInterceptor";
    private static final String DESC="exit.kafka.kafkaConsumerV9LowLevelAPI";


    /**
     * The ordinal of its registry enum entry serves as the interceptor ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerV9LowLevelExitInterceptor.ordinal();

    private final KafkaConfiguration configuration;

    @Inject
    public KafkaConsumerV9LowLevelExitInterceptor(KafkaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Checked first, so a disabled consumer skips the broker check entirely.
        if(!configuration.isConsumerEnabled()){
            return null;
        }
        // This tests the single stored broker URL, not the per-topic mapping that
        // KafkaConsumerExitInterceptor checks.
        if(KafkaIntrospector.isBrokerUrlSet()){
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }else {return null;}

    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * No header carrier is supplied for this exit.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
