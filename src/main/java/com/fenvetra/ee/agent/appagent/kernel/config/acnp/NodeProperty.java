package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface NodeProperty {
}
