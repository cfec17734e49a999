/*
 * Enumerates nineteen fixed constants used as type keys for request data store metadata;
 * declaration order sets each ordinal, so inserting a constant shifts the ordinals after it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public enum RequestDataStoreMetadataType {
    MONGODBEXIT,
    ASYNCEXIT,
    PLAY_ASYNC_PAYLOAD,
    NETTY,
    KAFKA_CONSUMER,
    AKKA_METRICS_SERIALIZATION_KEY,
    AKKA_METRICS_CONSUMER_KEY,
    IBM_MQ_CONSUMER,
    IBM_BPM_TASK_KEY,
    IBM_BPM_BPD_KEY,
    IBM_BPM_PROJECT_KEY,
    IBM_BPM_PROCESS_KEY,
    VERTX_ASYNC_PAYLOAD,
    COOKIE_HEADER_MAP,
    JAVA11_SYNC_EXIT,
    GRPC_SYNC_EXIT,
    MSMQ_CONSUMER,
    ACTIVEMQ_CONSUMER,
    NSERVICEBUS_CONSUMER

}
