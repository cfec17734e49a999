package com.fenvetra.ee.util.javaspecific.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generic exit point type constant with the delegate class that handles it, whether its
 * calls are synchronous, and the first controller version that supports it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GenericExitPointType {

    /**
     * RUNTIME retention lets these values be read by reflection from the marked constant at run
     * time.
     */
    boolean isSynchronous();

    String supportedVersion();

    String delegateClassName();
}
