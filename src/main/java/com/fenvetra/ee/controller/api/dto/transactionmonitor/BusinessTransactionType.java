package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Kinds of entry points by which an agent starts business transactions.
 */
public enum BusinessTransactionType {
    /**
     * Declaration order sets ordinal() and compareTo. Reordering the constants changes both.
     */
    SERVLET,
    EJB,
    POJO,
    JMS,
    WEB_SERVICE,
    STRUTS_ACTION,
    SPRING_BEAN,
    BINARY_REMOTING,
    WEB,
    PYTHON_WEB,
    NODEJS_WEB,
    RUBY_WEB;
}
