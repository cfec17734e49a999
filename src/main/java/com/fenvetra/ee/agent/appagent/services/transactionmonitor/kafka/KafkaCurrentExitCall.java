/*
 * Exit-call record for a Kafka operation, holding a topic and a broker URL resolved at
 * construction from the interceptor's type and the call's arguments. For producers, the topic
 * comes from the record and the broker from the producer object. For the low-level consumer, the
 * broker comes from KafkaIntrospector's stored URL, and for the other consumer from a topic
 * lookup. Empty values fall back to fixed unknown labels. Host, port, detail string and cache key
 * are all derived from these two fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public class KafkaCurrentExitCall extends AGenericTypeCurrentExitCall implements ISocketInfoExitCall {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.KafkaExitCall");
  private final String topic;
  private final String brokerURL;
  protected static final String vendor = "Apache";
  /**
   * Fallbacks for an empty or null topic or broker URL, so neither field is ever null.
   */
  private final String UNKNOWN_TOPIC = "UnknownTopic";
  private final String UNKNOWN_URL = "UnknownBrokerURL";
  /**
   * Null when built by the entry-exit constructor, and otherwise filled only for producers with
   * OpenTelemetry enabled.
   */
  private final Map<String, String> additionalAttributes;

  public KafkaCurrentExitCall(Object invokedObject, Object[] paramValues, AKafkaExitInterceptor kafkaExitInterceptor) {
    super(kafkaExitInterceptor);
    String topicTmp = null;
    String brokerURLTmp = null;
    this.additionalAttributes = new HashMap<>();
    // Both producer interceptor types share this path, and the first argument is taken as the
    // record.
    if (kafkaExitInterceptor instanceof KafkaProducerExitInterceptor || kafkaExitInterceptor instanceof KafkaStreamsProducerInterceptor) {
      Object requestObject = null;
      if (paramValues != null && paramValues.length > 0) {
        requestObject = paramValues[0];
      }
      topicTmp = KafkaIntrospector.getTopicForProducer(requestObject, logger);
      brokerURLTmp = KafkaIntrospector.getBrokerURL(invokedObject, topicTmp, logger);

      // Span attributes are gathered only when OpenTelemetry is on, so the map stays empty
      // otherwise.
      if(kafkaExitInterceptor.isOpenTelemetryEnabled()) {
        processAdditionalAttributesForProducer(requestObject, invokedObject);
      }
    } else if (kafkaExitInterceptor instanceof KafkaConsumerV9LowLevelExitInterceptor) {
      // The first argument is passed on without a null or length check.
      topicTmp = KafkaIntrospector.getTopicForV9Consumer(paramValues[0], logger);
      brokerURLTmp = KafkaIntrospector.getBrokerUrl();
    } else if (kafkaExitInterceptor instanceof KafkaConsumerExitInterceptor) {
      // The first argument must be a String topic, or the cast throws ClassCastException.
      if (paramValues != null && paramValues.length > 0) {
        topicTmp = (String) paramValues[0];
      }
      // Called even when the topic is null.
      brokerURLTmp = KafkaIntrospector.getBrokerURLByTopic(topicTmp);
    }
    if (!StringOperations.isEmpty(topicTmp)) {
      this.topic = topicTmp;
    } else {
      this.topic = this.UNKNOWN_TOPIC;
    }
    if (!StringOperations.isEmpty(brokerURLTmp)) {
      this.brokerURL = brokerURLTmp;
    } else {
      this.brokerURL = this.UNKNOWN_URL;
    }
  }


  /**
   * Constructor used by entry-exit interceptors, where the first parameter is the topic and the
   * broker is looked up by that topic.
   */
  public KafkaCurrentExitCall(Object[] paramValues, AKafkaEntryExitInterceptor kafkaExitInterceptor) {
    super(kafkaExitInterceptor);
    String topicTmp = null;
    String brokerURLTmp = null;
    if (paramValues != null && paramValues.length > 0) {
      topicTmp = (String) paramValues[0];
    }
    brokerURLTmp = KafkaIntrospector.getBrokerURLByTopic(topicTmp);
    this.topic = StringOperations.isEmpty(topicTmp) ? this.UNKNOWN_TOPIC: topicTmp;
    this.brokerURL = StringOperations.isEmpty(brokerURLTmp) ? this.UNKNOWN_URL: brokerURLTmp;
    this.additionalAttributes = null;
  }

  public String getTopicName() {
    return this.topic;
  }

  public String getVendor() {
    return vendor;
  }

  public String getBrokerURL() {
    return brokerURL;
  }

  @Override
  public String getHost() {
    // Index 0 of the broker URL gives the host and index 1 gives the port, both parsed by
    // KafkaIntrospector.
    return KafkaIntrospector.getUrlAttribute(this.brokerURL, 0);
  }

  @Override
  public String getPort() {
    return KafkaIntrospector.getUrlAttribute(this.brokerURL, 1);
  }

  @Override
  public String getDetailString() {
    return this.topic;
  }

  /**
   * For example, topic "orders" and broker "b:9092" give "Apacheordersb:9092". The invoked object
   * is not used.
   */
  public String getOldFashionedCacheKey(Object invokedObject) {
    return vendor + this.topic + this.brokerURL;
  }

  protected IADLogger getLogger() {
    return logger;
  }

  protected Map<String, String> getAdditionalAttributes() {
    return this.additionalAttributes;
  }

  /**
   * Adds partition, message key and client ID only when present, but always adds the tombstone
   * flag. A record with a null value gives "true", and any other record gives "false".
   */
  private void processAdditionalAttributesForProducer(Object requestObject, Object invokedObject) {
    Object partition = KafkaIntrospector.getAttributeFromRecord(requestObject, KafkaConstants.PARTITION, logger);
    if(partition != null) {
      this.additionalAttributes.put("messaging.kafka." + KafkaConstants.PARTITION, partition.toString());
    }
    Object messageKey = KafkaIntrospector.getAttributeFromRecord(requestObject, KafkaConstants.MESSAGE_KEY, logger);
    if(messageKey != null) {
      this.additionalAttributes.put("messaging.kafka.message_key", messageKey.toString());
    }
    Object clientId = KafkaIntrospector.getClientId(invokedObject, logger);
    if(clientId != null) {
      this.additionalAttributes.put("messaging.kafka.client_id", clientId.toString());
    }
    Object value = KafkaIntrospector.getAttributeFromRecord(requestObject, KafkaConstants.VALUE, logger);
    this.additionalAttributes.put("messaging.kafka." + KafkaConstants.TOMBSTONE, value == null ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
  }
}
