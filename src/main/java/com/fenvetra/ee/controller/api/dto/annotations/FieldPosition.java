package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The position of a DTO field in the protobuf message generated for its class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldPosition {
    /**
     * RUNTIME retention keeps this position readable through reflection.
     */
    int value();
}
