package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of call that an element of a call graph stands for.
 */
public enum CallType {
    /**
     * UNDEFINED is first, so it has ordinal 0; add new kinds after PY.
     */
    UNDEFINED,
    SERVLET,
    EJB,
    POJO,
    JS,
    THRIFT,
    MESSAGE,
    JMS_MESSAGE_LISTENER,
    WEB_SERVICE,
    PHP_INTERNAL,
    POPO,
    SYMFONY,
    DRUPAL,
    ZEND,
    CAKEPHP,
    PHP_HTTP,
    WORDPRESS,
    CODEIGNITER,
    FUELPHP,
    PY;
}
