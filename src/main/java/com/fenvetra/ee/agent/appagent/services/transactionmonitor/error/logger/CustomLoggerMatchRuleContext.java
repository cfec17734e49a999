package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * The custom logger definition a custom logger rule was made from, attached to the rule so that the
 * interceptor knows which method it matched and which parameter holds the exception or message.
 * Contexts are the same only when they are the same instance.
 */
public class CustomLoggerMatchRuleContext extends ATransformationRuleContext
{
    private final CustomLoggerDefinition customLoggerDefinition;

    public CustomLoggerMatchRuleContext(CustomLoggerDefinition customLoggerDefinition)
    {
        this.customLoggerDefinition = customLoggerDefinition;
    }

    public CustomLoggerDefinition getCustomLoggerDefinition()
    {
        return customLoggerDefinition;
    }

    public POJOMethodDefinition getDefinition()
    {
        // These getters read the definition, so the definition passed to the constructor must not
        // be null.
        return customLoggerDefinition.getDefinition();
    }

    public int getMethodParamExceptionIndex()
    {
        // Index of the parameter that holds the exception or message, as the definition gives it.
        return customLoggerDefinition.getMethodParamExceptionIndex();
    }

    public boolean isDisable()
    {
        return customLoggerDefinition.isDisable();
    }

    @Override
    public String toString()
    {
        return "CustomLoggerMatchRuleContext[" + customLoggerDefinition + "]";
    }
}
