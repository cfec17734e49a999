package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * What the engine did to one method: the id under which the rewritten method calls the
 * interceptors, the class and method, and the rules that matched it (in the order their
 * interceptors are called).
 */
public class TransformationInfo {

    private final int transformationId;
    private final String className;
    private final MethodInfo methodInfo;
    private final TransformationRule[] matchingTransformationRules;

    public TransformationInfo(int transformationId, String className, MethodInfo methodInfo,
                              TransformationRule[] matchingTransformationRules) {
        this.transformationId = transformationId;
        this.className = className;
        this.methodInfo = methodInfo;
        // Copied in and out, so no caller can change the stored rule array.
        this.matchingTransformationRules = matchingTransformationRules.clone();
    }

    public int getTransformationId() {
        return transformationId;
    }

    /**
     * The class name in Java form.
     */
    public String getClassName() {
        return className;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public TransformationRule[] getMatchingTransformationRules() {
        return matchingTransformationRules.clone();
    }

    @Override
    public String toString() {
        return "TransformationInfo[" + transformationId + " " + className + "." + methodInfo + "]";
    }
}
