package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class ToggleNodePropertyHandler
{
    @javax.inject.Inject
    public ToggleNodePropertyHandler() {
    }

    public boolean isPropertyEnabled(String arg0)
    {
        return false;
    }

    public Object registerListenerForBooleanProperty(String arg0)
    {
        return null;
    }
}
