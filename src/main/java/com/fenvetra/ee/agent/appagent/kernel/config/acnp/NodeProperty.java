package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method that the configuration manager calls with a node property's value
 * (or the default when the node property is not set), and again whenever the value changes. The
 * value is converted to the parameter's type (String, boolean, int, long).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NodeProperty {

    // The node property's name, matched against the keys the controller sends.
    String key();

    String description() default "";

    // This string stands for the value passed while the node property is unset.
    String defaultValue() default "";
}
