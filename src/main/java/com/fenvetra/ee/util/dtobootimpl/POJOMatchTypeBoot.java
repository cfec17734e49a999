package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a class is matched by a POJO rule; the boot-side twin of the controller's POJOMatchType.
 */
public enum POJOMatchTypeBoot {
    MATCHES_CLASS,
    IMPLEMENTS_INTERFACE,
    EXTENDS_CLASS,
    HAS_CLASS_ANNOTATION,
    HAS_METHOD_ANNOTATION
}
