package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * Chooses the classes and, in them, the methods that a transformation rule applies to. The engine
 * asks {@link #matchClass} first and then {@link #matchMethod} for each method of a class that
 * matched.
 */
public abstract class ClassMethodFilter {

    public abstract boolean matchClass(ClassInfo classInfo);

    public abstract boolean matchMethod(MethodInfo methodInfo);

    /**
     * Whether a class with this name can match without looking at its ancestors or annotations;
     * used to find the loaded classes to retransform by name. True when unsure.
     */
    public boolean mayMatchClassName(String className) {
        // The default never rules a class out, so filters whose class part looks at ancestors or
        // annotations need not override this.
        return true;
    }
}
