package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The entry point types a service endpoint can be defined on.
 */
public enum ServiceEndpointType
{
    /**
     * The constant names form the type part of endpoint keys, so renaming one changes those keys.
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
    RUBY_WEB,
    ASYNC
}
