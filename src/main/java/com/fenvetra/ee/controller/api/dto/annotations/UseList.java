package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the element type of a collection field for protobuf generation, which erasure hides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UseList {
    /**
     * There is no default, so every use of the annotation must name the element type.
     */
    String type();
}
