package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import org.objectweb.asm.ClassVisitor;

/**
 * A change that the engine makes to the classes (and methods) that a filter matches. The kind of
 * change is up to the subclass: calling interceptors ({@link TransformationRule}), granting an
 * entitlement, replacing strings, adding an implementation.
 */
public abstract class AClassTransformationRule {

    private final ClassMethodFilter classMethodFilter;
    /**
     * Volatile, so a change made on one thread is seen by others without locking.
     */
    private volatile boolean enabled = true;

    protected AClassTransformationRule(ClassMethodFilter classMethodFilter) {
        this.classMethodFilter = classMethodFilter;
    }

    public ClassMethodFilter getClassMethodFilter() {
        return classMethodFilter;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only flips the flag; it counts from the next call of matchClass.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether the rule applies to this class at all.
     */
    public boolean matchClass(ClassInfo classInfo) {
        // A disabled rule matches no class, whatever its filter says.
        return enabled && classMethodFilter.matchClass(classInfo);
    }

    /**
     * Whether the rewritten code calls the agent's boot classes (the interceptor delegators), so
     * that the rule can only apply where the class's loader sees those classes.
     */
    public boolean needsAgentBootClasses() {
        return false;
    }

    /**
     * Puts the rule's change in front of the writer of a class that {@link #matchClass} accepted.
     * The interceptor rules are woven by the engine itself and leave the visitor as it is.
     */
    public ClassVisitor wrapClassVisitor(ClassVisitor next, ClassInfo classInfo) {
        return next;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + classMethodFilter + "]";
    }
}
