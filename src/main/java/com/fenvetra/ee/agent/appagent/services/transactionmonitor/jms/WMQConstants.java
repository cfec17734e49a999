package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * What the IBM MQ interceptors share: their calls are reported as JMS exit calls.
 */
public interface WMQConstants {
    TransactionExitPointType exitPointType = TransactionExitPointType.JMS;
}
