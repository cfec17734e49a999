package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;

/**
 * The reporter kind of the stacks of exit calls made outside any transaction during a transient
 * BT discovery session; it describes such a stack for the session's results.
 */
public class ExitPointStackReporter
{
    private ExitPointStackReporter()
    {
    }

    /**
     * The call graph's frames from the outermost, one per line, followed by its name-value pairs.
     */
    public static String describe(CallGraph callGraph)
    {
        StringBuilder sb = new StringBuilder();
        // A null call graph yields an empty string.
        CallElement element = callGraph == null ? null : callGraph.getRoot();
        while (element != null)
        {
            sb.append(element.getClassName()).append('.').append(element.getMethodName()).append('\n');
            // Only the first child is followed at each level, so a branching graph is described
            // along its first path only.
            element = element.getChildren().length > 0 ? element.getChildren()[0] : null;
        }
        // Pairs come after all frames, one per line, each in its own toString form.
        if (callGraph != null && callGraph.getNameValuePair() != null)
        {
            for (NameValuePair pair : callGraph.getNameValuePair())
            {
                sb.append(pair).append('\n');
            }
        }
        return sb.toString();
    }
}
