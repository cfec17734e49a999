package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DTO for which a protobuf message is generated, in the given .proto file; needsList adds
 * a message that holds a list of it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenProto {
    String protoFile() default "";

    /**
     * False by default, so no list message is generated unless it is set to true.
     */
    boolean needsList() default false;
}
