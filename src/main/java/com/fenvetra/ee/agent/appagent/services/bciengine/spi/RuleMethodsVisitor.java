package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.Collections;

/**
 * Hands the methods of a class that a rule's filter matches (those with a body) to
 * {@link #wrapMethod}.
 */
abstract class RuleMethodsVisitor extends ClassVisitor {

    private final AClassTransformationRule rule;
    private final ClassInfo classInfo;

    RuleMethodsVisitor(ClassVisitor next, AClassTransformationRule rule, ClassInfo classInfo) {
        super(Opcodes.ASM9, next);
        this.rule = rule;
        this.classInfo = classInfo;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The next visitor is asked first, so every method is still written whether or not it is
        // wrapped; null means the next visitor drops the method.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Abstract and native methods have no code to change.
        if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return mv;
        }
        // Built without annotations, so the filter sees none for any method here.
        MethodInfo methodInfo = new MethodInfo(access, name, desc, Collections.<AnnotationInfo>emptyList());
        if (!matchMethod(methodInfo)) {
            return mv;
        }
        return wrapMethod(mv, access, name, desc);
    }

    /**
     * Whether the rule changes this method; by default the methods the rule's filter matches.
     */
    protected boolean matchMethod(MethodInfo methodInfo) {
        return rule.getClassMethodFilter().matchMethod(methodInfo);
    }

    protected ClassInfo getClassInfo() {
        return classInfo;
    }

    protected abstract MethodVisitor wrapMethod(MethodVisitor mv, int access, String name, String desc);
}
