package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link NodeProperty} methods follow node properties once an instance is
 * registered with the configuration manager.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NodePropertyListener {
    /**
     * The listener's names (usually one).
     */
    String[] id();
}
