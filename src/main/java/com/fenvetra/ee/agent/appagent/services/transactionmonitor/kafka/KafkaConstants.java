/*
 * Shared names used by the Kafka instrumentation: fully qualified class names of Kafka client,
 * low-level consumer, Streams and Spring listener types, method names to intercept on them,
 * accessor names read from records, and fixed labels and defaults. Fields in an interface are
 * implicitly public static final, so every value is a compile-time constant except the
 * INTERNAL_TOPIC_MATCHERS list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import java.util.Arrays;
import java.util.List;

public interface KafkaConstants {
  /**
   * Returned by KafkaExitPointDelegate as the generic exit point type.
   */
  String KAFKA_NAME ="Kafka";
  //BT entry
  String KAFKA_BT_NAME = "Kafka_Poll";
  // kafka producer exit point
  String KAFKA_PRODUCER = "org.apache.kafka.clients.producer.KafkaProducer";
  String SEND = "send";
  String NEXT = "next";
  String HAS_NEXT = "hasNext";

  // start of kafka producer specific data
  String PRODUCER_RECORD = "org.apache.kafka.clients.producer.ProducerRecord";
  String PRODUCER_CALLBACK = "org.apache.kafka.clients.producer.Callback";
  String ON_COMPLETION = "onCompletion";
  String CONSUMER_RECORD = "org.apache.kafka.clients.consumer.ConsumerRecord";
  /**
   * The JVM's internal name for a constructor.
   */
  String INIT = "<init>";
  // start of kafka consumer specific data
  String KAFKA_CONSUMER = "org.apache.kafka.clients.consumer.KafkaConsumer";
  String POLL = "poll";

  // start of kafka consumer low level exit point
  String DATA_GROUPED_BY_TOPIC = "kafka.api.FetchResponse$$anonfun$dataGroupedByTopic$1";
  String APPLY = "apply";
  String FETCH = "fetch";
  String SIMPLE_CONSUMER = "kafka.consumer.SimpleConsumer";

  //Entry Point Apache Kafka-Low level consumer
  String SIMPLE_CONSUMER_ENTRY_POINT = "kafka.javaapi.consumer.SimpleConsumer";
  String ABSTRACT_FETCHER_THREAD_ENTRY_POINT = "kafka.server.AbstractFetcherThread";
  String DO_WORK = "doWork";

  //Entry Points Apache Kafka-High level consumer
  String ABSTRACT_ITERATOR = "org.apache.kafka.common.utils.AbstractIterator";
  /**
   * A nested anonymous class, named with the JVM's dollar-separated form.
   */
  String ABSTRACT_ITERATOR_IMPL="org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1";
  String CONSUMER_ITERATOR = "kafka.consumer.ConsumerIterator";
  String ITERATOR_TEMPLATE = "kafka.utils.IteratorTemplate";
  String HEADERS = "headers";
  String SIZE = "size";
  String KEY = "key";
  String VALUE = "value";
  String GET = "get";
  String ADD = "add";
  String LAST_HEADER = "lastHeader";

  /**
   * PARTITION and TOMBSTONE are also used as suffixes on "messaging.kafka.", giving for example
   * "messaging.kafka.partition".
   */
  String TOPIC = "topic";
  String PARTITION = "partition";
  String CLIENT_ID = "clientId";
  /**
   * Same string as KEY, used when reading the message key from a record.
   */
  String MESSAGE_KEY = "key";
  String TOMBSTONE = "tombstone";


  //Kafka Streams
  String RUN_LOOP = "runLoop";
  String STREAM_THREAD = "org.apache.kafka.streams.processor.internals.StreamThread";
  String KSTREAM = "KSTREAM";
  String KTABLE = "KTABLE";
  String PROCESS = "process";
  /**
   * Arrays.asList returns a fixed-size list, so add or remove on this shared constant throws
   * UnsupportedOperationException.
   */
  List<String> INTERNAL_TOPIC_MATCHERS = Arrays.asList(KSTREAM, KTABLE);
  /**
   * A chain of accessor calls written as a single string.
   */
  String STREAM_APP_GETTER_CHAIN = "processorContext().applicationId()";
  String STREAM_TASK = "org.apache.kafka.streams.processor.internals.StreamTask";
  String PARTITION_GROUP = "org.apache.kafka.streams.processor.internals.PartitionGroup";
  String NEXT_RECORD = "nextRecord";
  String DO_PROCESS = "doProcess";
  String DEFAULT_STREAM_NAME="KSTREAM-APPLICATION";

  //Interceptor
  String KAFKA_PRODUCER_INTERCEPT = "org.apache.kafka.clients.producer.internals.ProducerInterceptors";
  String KAFKA_PRODUCER_ONSEND = "onSend";


  /**
   * Label used when no topic is known.
   */
  String KAFKA_STREAMS_DEFAULT_TOPIC = "unknown-topic";
  //Spring Framework
  String  SPRING_KAFKA_LISTENER_CLASS = "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer";
  String INVOKE_LISTENER = "invokeListener";
}
