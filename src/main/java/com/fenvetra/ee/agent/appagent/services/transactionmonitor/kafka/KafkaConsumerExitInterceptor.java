/*
 * Consumer-side Kafka exit interceptor. It forwards to the shared Kafka exit logic only when
 * consumer monitoring is enabled in KafkaConfiguration and KafkaIntrospector reports that a
 * topic-to-broker mapping is set; otherwise it returns null. KafkaCurrentExitCall recognizes this
 * class and reads the topic from the first parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaConsumerExitInterceptor extends AKafkaExitInterceptor {

    /**
     * This string is the logger name and is separate from NAME below.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaConsumerExitInterceptor");
    private static final String NAME="com.fenvetra.KafkaConsumerExitInterceptor";
    private static final String DESC="exit.kafka.KafkaConsumerExitInterceptor";

    /**
     * The ordinal of this entry in the registry enum serves as the interceptor ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerExitInterceptor.ordinal();

    private final KafkaConfiguration configuration;

    @Inject
    public KafkaConsumerExitInterceptor(KafkaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The configuration check runs before the introspector check, so a disabled consumer never
        // reaches the topic-broker lookup.
        if(!configuration.isConsumerEnabled()){
            return null;
        }
        // Without a topic-to-broker mapping, no exit call is started and null is returned.
        if(KafkaIntrospector.isTopicBrokerSet()){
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
     * No header carrier is supplied for this consumer exit.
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
