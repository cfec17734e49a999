package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds call graphs from stack samples. A single stack gives a chain of call elements from the
 * outermost frame to the innermost; several samples of one thread are merged frame by frame (same
 * class, method and line under the same parent), each sample adding one sampling interval to the
 * time of every frame it passes. Frames of the agent itself and of excluded packages are left out.
 */
public class BasicCallGraphGenerator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.BasicCallGraphGenerator");

    private static final String AGENT_PACKAGE = "com.fenvetra.";
    private static final String PROXY_PACKAGE = "com.appdynamics.";

    /** Classes whose call elements stand for a kind of call, with the name shown for them. */
    private static final Map<String, CallType> classCallTypes = new ConcurrentHashMap<String, CallType>();
    private static final Map<String, String> classDisplayNames = new ConcurrentHashMap<String, String>();

    /**
     * The maps are static, so mappings are shared by every generator and last for the life of the
     * JVM. A null class name or call type is ignored, because ConcurrentHashMap takes no null keys
     * or values.
     */
    public static void addClassMapping(String className, CallType callType, String displayName)
    {
        if (className == null || callType == null)
        {
            return;
        }
        classCallTypes.put(className, callType);
        // A null display name keeps any name mapped earlier for the class.
        if (displayName != null)
        {
            classDisplayNames.put(className, displayName);
        }
    }

    public static boolean hasClassMapping(String className)
    {
        return className != null && classCallTypes.containsKey(className);
    }

    /**
     * The call graph of the current thread's stack up to the caller of the exit point; the
     * innermost element is named after the exit point.
     */
    public CallGraph getCallGraph(String exitPointName, TransactionExitPointType exitPointType)
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        List<StackTraceElement[]> samples = new ArrayList<StackTraceElement[]>(1);
        samples.add(stack);
        // An interval of 0 gives every element a time of 0.
        CallGraph callGraph = buildCallGraph(samples, 0, RootNode.ROOT_NODE, null);
        CallElement leaf = callGraph.getRoot();
        // A single sample gives a single chain, so following the first child each time reaches its
        // innermost element.
        while (leaf != null && leaf.getChildren().length > 0)
        {
            leaf = leaf.getChildren()[0];
        }
        if (leaf != null)
        {
            CallElement exit = new CallElement();
            // The class name is the exit point type as text, or empty when there is no type.
            exit.setClassName(exitPointType == null ? "" : String.valueOf(exitPointType));
            exit.setMethodName(exitPointName);
            exit.setName(exitPointName);
            leaf.setChildren(new CallElement[] {exit});
        }
        return callGraph;
    }

    /**
     * Counts the call graph's elements into it and logs it.
     */
    public void reportSnapshot(CallGraph callGraph)
    {
        if (callGraph == null)
        {
            return;
        }
        // The count is recomputed here so that elements added after building are included, such as
        // the exit element appended by getCallGraph.
        callGraph.setTotalElementCount(countElements(callGraph.getRoot()));
        if (logger.isDebugEnabled())
        {
            logger.debug("Call graph of " + callGraph.getTotalElementCount() + " element(s): " + callGraph);
        }
    }

    static int countElements(CallElement element)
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

    static boolean isAgentFrame(StackTraceElement frame)
    {
        String className = frame.getClassName();
        // The prefix also matches other java.lang classes whose names begin with Thread, such as
        // ThreadLocal. Their frames are left out too.
        return className.startsWith(AGENT_PACKAGE) || className.startsWith(PROXY_PACKAGE)
                || className.startsWith("java.lang.Thread");
    }

    private static final class Node
    {
        final StackTraceElement frame;
        /**
         * This is the number of samples that passed through this frame. It becomes the element's
         * time.
         */
        int samples;
        final Map<String, Node> children = new LinkedHashMap<String, Node>();

        Node(StackTraceElement frame)
        {
            this.frame = frame;
        }
    }

    /**
     * Merges stack samples (innermost frame first, as Throwable and Thread give them) into one
     * call graph rooted at the root node's frame. With an interval of 0 every element gets time 0.
     *
     * @param filter packages left out; null keeps every non-agent frame
     */
    public static CallGraph buildCallGraph(List<StackTraceElement[]> samples, int samplingIntervalMs,
                                           RootNode rootNode, CallGraphFilteringConfig filter)
    {
        Node top = new Node(null);
        for (StackTraceElement[] stack : samples)
        {
            if (stack == null || stack.length == 0)
            {
                continue;
            }
            // Only non-empty samples are counted. The count gives the time of a synthetic root.
            top.samples++;
            // Index 0 is the innermost frame. The walk runs from the root frame down to 0, so
            // elements nest from outer to inner. A negative index adds nothing but the sample
            // count.
            int rootIndex = (rootNode == null ? RootNode.ROOT_NODE : rootNode).findRootFrame(stack);
            Node current = top;
            for (int i = rootIndex; i >= 0; i--)
            {
                StackTraceElement frame = stack[i];
                if (isAgentFrame(frame) || (filter != null && filter.isExcluded(frame.getClassName())))
                {
                    // A skipped frame does not break the chain: the next kept frame attaches to
                    // the last kept one.
                    continue;
                }
                // The line number is part of the key. Calls made from different lines of one
                // method stay as separate elements.
                String key = frame.getClassName() + '.' + frame.getMethodName() + ':' + frame.getLineNumber();
                Node child = current.children.get(key);
                if (child == null)
                {
                    child = new Node(frame);
                    current.children.put(key, child);
                }
                child.samples++;
                current = child;
            }
        }
        CallGraph callGraph = new CallGraph();
        CallElement root;
        // A single top frame becomes the root itself. Several top frames, or none at all, get a
        // synthetic root whose time is all the samples. For example, 3 samples at 10 ms give 30
        // ms.
        if (top.children.size() == 1)
        {
            root = toElement(top.children.values().iterator().next(), samplingIntervalMs);
        }
        else
        {
            root = new CallElement();
            root.setClassName("");
            root.setMethodName("");
            root.setName(CallGraph.DEFAULT_CALL_GRAPH_NAME);
            root.setTimeSpentInMilliSec(top.samples * samplingIntervalMs);
            List<CallElement> children = new ArrayList<CallElement>();
            for (Node child : top.children.values())
            {
                children.add(toElement(child, samplingIntervalMs));
            }
            root.setChildren(children.toArray(new CallElement[0]));
        }
        callGraph.setRoot(root);
        callGraph.setTotalElementCount(countElements(root));
        return callGraph;
    }

    private static CallElement toElement(Node node, int samplingIntervalMs)
    {
        CallElement element = new CallElement();
        element.setClassName(node.frame.getClassName());
        element.setMethodName(node.frame.getMethodName());
        element.setLineNumber(node.frame.getLineNumber());
        // For example, 4 samples at a 20 ms interval give 80 ms.
        element.setTimeSpentInMilliSec(node.samples * samplingIntervalMs);
        // A call type and a display name are set only for mapped classes. A display name without a
        // call type is never used.
        CallType callType = classCallTypes.get(node.frame.getClassName());
        if (callType != null)
        {
            element.setType(callType);
            String displayName = classDisplayNames.get(node.frame.getClassName());
            if (displayName != null)
            {
                element.setName(displayName);
            }
        }
        if (!node.children.isEmpty())
        {
            CallElement[] children = new CallElement[node.children.size()];
            int i = 0;
            for (Node child : node.children.values())
            {
                children[i++] = toElement(child, samplingIntervalMs);
            }
            element.setChildren(children);
        }
        return element;
    }
}
