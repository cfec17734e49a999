package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Makes a boolean entitlement check of a host (a method that tells whether a class may do
 * something) answer true at once when the class asked about is one of the agent's own; for any
 * other class the check runs as before.
 */
public class EntitlementGrantingRule extends AClassTransformationRule {

    /**
     * Internal name (slashes), the form INVOKESTATIC needs for its owner.
     */
    private static final String BOOT = Type.getInternalName(BaseMethodInterceptorDelegatorBoot.class);

    /**
     * For example 0 for the first argument of a static method; a long or double argument before it
     * takes two slots.
     */
    private final int classArgumentSlot;

    /**
     * @param classArgumentSlot the local variable slot of the checked Class argument (1 for the
     *                          first argument of an instance method)
     */
    public EntitlementGrantingRule(ClassMethodFilter classMethodFilter, int classArgumentSlot) {
        super(classMethodFilter);
        this.classArgumentSlot = classArgumentSlot;
    }

    @Override
    public ClassVisitor wrapClassVisitor(ClassVisitor next, final ClassInfo classInfo) {
        return new RuleMethodsVisitor(next, this, classInfo) {
            @Override
            protected MethodVisitor wrapMethod(MethodVisitor mv, int access, String name, String desc) {
                // Only boolean methods change, since the inserted early return pushes the int 1
                // and uses IRETURN.
                if (!Type.getReturnType(desc).equals(Type.BOOLEAN_TYPE)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        // Runs once at the start of the method's code, so the inserted check comes
                        // before every original instruction.
                        super.visitCode();
                        Label checkAsBefore = new Label();
                        // The slot must hold a reference, or the rewritten class fails
                        // verification; the call takes Object, so any Class fits.
                        super.visitVarInsn(Opcodes.ALOAD, classArgumentSlot);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BOOT, "isAgentClass", "(Ljava/lang/Object;)Z", false);
                        // isAgentClass gave false (0): jump past the early return into the
                        // original code.
                        super.visitJumpInsn(Opcodes.IFEQ, checkAsBefore);
                        // Agent class: answer true without running the original check.
                        super.visitInsn(Opcodes.ICONST_1);
                        super.visitInsn(Opcodes.IRETURN);
                        super.visitLabel(checkAsBefore);
                    }
                };
            }
        };
    }

    @Override
    public boolean needsAgentBootClasses() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntitlementGrantingRule && getClassMethodFilter().equals(((EntitlementGrantingRule) o).getClassMethodFilter())
                && classArgumentSlot == ((EntitlementGrantingRule) o).classArgumentSlot;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal rules hash alike.
        return getClassMethodFilter().hashCode() * 31 + classArgumentSlot;
    }
}
