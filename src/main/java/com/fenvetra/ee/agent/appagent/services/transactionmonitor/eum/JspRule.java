package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;

/**
 * Rule for the generated class of a JSP: its service method is marked (so that injection knows a
 * page is being written), and the writes of static html it makes are handed to the parse
 * configuration's instructions handler, which splits them where the script goes.
 */
public class JspRule extends TransformationRule
{
    /**
     * Carried with the rule so that the interceptor and the transformation can reach the writer
     * options and the instructions handler.
     */
    private final EUMJspParseConfig parseConfig;

    public JspRule(ClassMethodFilter classMethodFilter, Class<?> interceptor, EUMJspParseConfig parseConfig)
    {
        super(classMethodFilter, interceptor);
        this.parseConfig = parseConfig;
    }

    public EUMJspParseConfig getParseConfig()
    {
        return parseConfig;
    }
}
