package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How an exit call's target component is shown in metric paths.
 */
public final class ExitComponentHelper
{
    private ExitComponentHelper()
    {
    }

    /**
     * Whether the exit goes to another application (a foreign app id), whose calls are not
     * reported under this application's backends.
     */
    public static boolean isForeignComponent(AExitComponent exitComponent)
    {
        return exitComponent != null && exitComponent.isComponentIsAForeignAppId();
    }

    /**
     * The "To" part of an exit call metric: "App:&lt;id&gt;" for a foreign application, the
     * component id otherwise.
     */
    public static String constructFormattedExitComponentIdentifier(AExitComponent exitComponent, String toComponent)
    {
        if (isForeignComponent(exitComponent))
        {
            // Uses the component's own id string; toComponent is ignored here.
            return "App:" + exitComponent.getComponentIdString();
        }
        // Returned as given, including null.
        return toComponent;
    }
}
