package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Kinds of exit calls (backends) an agent detects.
 */
public enum TransactionExitPointType {
    /**
     * name() and valueOf use these spellings exactly, mixed case included, for example
     * DOTNETMessaging.
     */
    HTTP,
    JDBC,
    DB,
    CACHE,
    JMS,
    WEB_SERVICE,
    RMI,
    THRIFT,
    SOCKET,
    ESB,
    CUSTOM,
    CUSTOM_ASYNC,
    RABBITMQ,
    MSMQ,
    DOTNETMessaging,
    WEBSOCKET,
    MQ, ADODOTNET, DOTNETRemoting, WCF;
}
