package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Where a request's call graph starts: the frame of the given class and method (the entry point)
 * and everything it calls. ROOT_NODE names no frame, so the whole sampled stack is kept.
 */
public class RootNode
{
    public static final RootNode ROOT_NODE = new RootNode(null, null);

    private final String className;
    private final String methodName;

    public RootNode(String className, String methodName)
    {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    /**
     * The index in a stack (innermost frame first) of the outermost frame of this root, or the
     * outermost frame of the stack when this root names none or is not on it.
     */
    public int findRootFrame(StackTraceElement[] stack)
    {
        if (className != null)
        {
            // The search runs from the outermost frame inward, so with recursion the outermost
            // matching frame wins. If the entry is at indexes 2 and 5, the result is 5.
            for (int i = stack.length - 1; i >= 0; i--)
            {
                if (className.equals(stack[i].getClassName())
                        && (methodName == null || methodName.equals(stack[i].getMethodName())))
                {
                    return i;
                }
            }
        }
        // For an empty stack this is -1.
        return stack.length - 1;
    }

    @Override
    public String toString()
    {
        return className == null ? "RootNode[all]" : "RootNode[" + className + "." + methodName + "]";
    }
}
