package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * What the IBM MQ interceptors share: their calls are reported as JMS exit calls, and the
 * transaction a get starts is marked in its request data store as an MQ consumer's.
 */
public interface WMQConstants {
    /**
     * Interface fields are implicitly public static final, so every implementing interceptor
     * shares these values.
     */
    TransactionExitPointType exitPointType = TransactionExitPointType.JMS;
    RequestDataStoreMetadataType requestDatastoreMetadataType = RequestDataStoreMetadataType.IBM_MQ_CONSUMER;
}
