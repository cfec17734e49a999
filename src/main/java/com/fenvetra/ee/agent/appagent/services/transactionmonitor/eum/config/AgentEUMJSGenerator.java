package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

/**
 * Turns the configured script template into the inline script injected into pages: a template
 * that is already a script element is used as it is, otherwise it is wrapped in one.
 */
public class AgentEUMJSGenerator
{
    private static final AgentEUMJSGenerator INSTANCE = new AgentEUMJSGenerator();

    private AgentEUMJSGenerator()
    {
    }

    public static AgentEUMJSGenerator getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the inline script, or null for no template
     */
    public String generateInjectedHTMLInlineScript(String template)
    {
        if (template == null)
        {
            return null;
        }
        // The script check is made on the trimmed template and ignores case. For example "<SCRIPT
        // src=...>" is used as it is, while "var a=1;" is wrapped.
        String trimmed = template.trim();
        if (trimmed.toLowerCase().startsWith("<script"))
        {
            return trimmed;
        }
        return "<script type=\"text/javascript\">" + trimmed + "</script>";
    }
}
