package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an {@link InstructionsHandler} over the code of one method: it records the instructions the
 * handler requires and offers it every method call, dropping the calls the handler replaced.
 */
public class InstructionsMethodVisitor extends MethodVisitor implements IMethodCodeTransformer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.InstructionsMethodVisitor");

    private final InstructionsHandler<?> handler;
    private final ClassLoader loader;
    private final String location;
    /**
     * Filled over the whole method and never cleared, so a handler sees every required instruction
     * since the method began.
     */
    private final List<Instruction> instructions = new ArrayList<Instruction>();

    public InstructionsMethodVisitor(MethodVisitor next, InstructionsHandler<?> handler, ClassLoader loader,
                                     String location) {
        super(Opcodes.ASM9, next);
        this.handler = handler;
        this.loader = loader;
        this.location = location;
    }

    private void record(String method, int opcode, Object... vars) {
        // Only the kinds the handler asks for are kept, which keeps the list short.
        if (handler.require(method)) {
            instructions.add(new Instruction(method, opcode, vars));
        }
    }

    @Override
    public void visitLdcInsn(Object value) {
        record("visitLdcInsn", Opcodes.LDC, value);
        super.visitLdcInsn(value);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        record("visitFieldInsn", opcode, owner, name, desc);
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        record("visitVarInsn", opcode, var);
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitInsn(int opcode) {
        record("visitInsn", opcode);
        super.visitInsn(opcode);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // Only the name and descriptor are recorded; the bootstrap handle and its arguments are
        // not.
        record("visitInvokeDynamicInsn", Opcodes.INVOKEDYNAMIC, name, desc);
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
        // The handler sees the call before it is recorded, so the list ends with the instruction
        // before it. On true, the original call is not passed on.
        if (!handler.visitMethodInsn(opcode, owner, name, desc, this, instructions)) {
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
        }
        // Recorded even when replaced, so later calls can look back at it if the handler requires
        // method calls.
        record("visitMethodInsn", opcode, owner, name, desc);
    }

    /**
     * Writes a call of the handler's replacement code (not offered to the handler again).
     */
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Neither offered to the handler nor recorded. The interface flag follows the opcode only:
        // true just for INVOKEINTERFACE.
        super.visitMethodInsn(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
    }

    public void logCodeInterceptor(String what) {
        // The guard skips building the message when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Injected " + what + " code into " + location);
        }
    }

    /*
     * Handlers that reach the class loader by the property path
     * "classTransformer.basicClassInfo.loader" find it through these three getters.
     */

    public InstructionsMethodVisitor getClassTransformer() {
        // Returns itself so the property path resolves down to getLoader.
        return this;
    }

    public InstructionsMethodVisitor getBasicClassInfo() {
        return this;
    }

    public ClassLoader getLoader() {
        return loader;
    }
}
