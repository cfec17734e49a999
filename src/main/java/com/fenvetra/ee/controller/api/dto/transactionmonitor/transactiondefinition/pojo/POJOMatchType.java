package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * How the class of a POJO rule is matched.
 */
public enum POJOMatchType {
    MATCHES_CLASS,
    EXTENDS_CLASS,
    INHERITS_FROM_CLASS,
    IMPLEMENTS_INTERFACE,
    HAS_CLASS_ANNOTATION,
    /**
     * Matches by an annotation on a method rather than on the class.
     */
    HAS_METHOD_ANNOTATION;
}
