package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Entry point types of business transactions; the legacy types name the Java and .NET entry points the controller has always known.
 */
public enum TransactionEntryPointType {
    /**
     * isLegacyType matches strings against these exact constant names, so renaming or removing one
     * changes which names count as legacy.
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
    RUBY,
    PHP_WEB,
    PHP_MVC,
    PHP_CLI,
    PHP_WEB_SERVICE,
    PHP_DRUPAL,
    PHP_WORDPRESS,
    ASP_DOTNET,
    DOTNET_WEB_SERVICE,
    WCF,
    DOTNET_REMOTING,
    DOTNET_JMS,
    POCO,
    NATIVE,
    NATIVE_SDK;
}
