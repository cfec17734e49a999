package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class ToggleNodePropertyHandler
{
    /**
     * Created by the injector; holds no state.
     */
    @javax.inject.Inject
    public ToggleNodePropertyHandler() {
    }

    public boolean isPropertyEnabled(String propertyName)
    {
        return false;
    }

    public Object registerListenerForBooleanProperty(String propertyName)
    {
        return null;
    }
}
