package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Estimates how large a snapshot is when sent, so that one request to the controller does not
 * carry more than the configured payload: a fixed part per segment, plus a part per call graph
 * element, exit call and property.
 */
@Singleton
public class RSDSizeCalculator
{
    static final int SEGMENT_BYTES = 1024;
    static final int CALL_ELEMENT_BYTES = 100;
    static final int EXIT_CALL_BYTES = 300;
    static final int PROPERTY_BYTES = 100;

    @Inject
    public RSDSizeCalculator()
    {
    }

    public int estimateSize(Snapshot snapshot)
    {
        // For 20 call elements, 3 exit calls and 5 properties: 1024 + 2000 + 900 + 500 = 4424
        // bytes.
        int size = SEGMENT_BYTES;
        if (snapshot.getCallGraph() != null)
        {
            size += CALL_ELEMENT_BYTES * countElements(snapshot.getCallGraph().getRoot());
        }
        // Unlike the call graph, the exit call summary and properties are not null-checked here.
        // Callers must supply them.
        size += EXIT_CALL_BYTES * snapshot.getExitCallSummary().getExitCalls().length;
        size += PROPERTY_BYTES * snapshot.getProperties().size();
        return size;
    }

    /**
     * The recursion goes as deep as the call graph.
     */
    private static int countElements(CallElement element)
    {
        if (element == null)
        {
            return 0;
        }
        int count = 1;
        for (CallElement child : element.getChildren())
        {
            count += countElements(child);
        }
        return count;
    }
}
