package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a class is matched by a POJO rule; the boot-side twin of the controller's POJOMatchType.
 */
public enum POJOMatchTypeBoot {
    /**
     * Every POJOMatchType name needs a constant here, because POJOMatchConverter maps by name.
     */
    MATCHES_CLASS,
    IMPLEMENTS_INTERFACE,
    EXTENDS_CLASS,
    /** Same as {@link #EXTENDS_CLASS}: the class or one of its superclasses is the named class. */
    INHERITS_FROM_CLASS,
    HAS_CLASS_ANNOTATION,
    HAS_METHOD_ANNOTATION
}
