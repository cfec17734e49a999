package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Rewrites one method so that it calls the interceptors of its transformation id: at entry it
 * hands the invoked object, the class and method names and the arguments to
 * BaseMethodInterceptorDelegatorBoot.onMethodBegin and keeps the returned state; at every return it
 * hands over the return value, and a handler around the whole body (after the super constructor
 * call in constructors) hands over any exception before throwing it on.
 */
class InterceptorMethodWeaver extends AdviceAdapter {

    private static final Type BOOT = Type.getType(BaseMethodInterceptorDelegatorBoot.class);
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type OBJECT_ARRAY = Type.getType(Object[].class);
    /**
     * Arguments: transformation id, invoked object, class name, method name, arguments. The
     * returned state is passed back on return and on throw.
     */
    private static final Method BEGIN = Method.getMethod(
            "Object onMethodBegin(int, Object, String, String, Object[])");
    private static final Method RETURN = Method.getMethod(
            "void onMethodReturnInstrumented(Object, Object, int, Object, String, String, Object[])");
    private static final Method THROW = Method.getMethod(
            "void onMethodThrowInstrumented(Throwable, Object, int, Object, String, String, Object[])");

    private final int transformationId;
    private final String className;
    private final String methodName;
    private final boolean isStatic;
    private final Type returnType;
    private final Label bodyStart = new Label();
    /**
     * Stays -1 until entry code is emitted; exits seen before that are left unchanged.
     */
    private int stateLocal = -1;
    private int argsLocal = -1;

    InterceptorMethodWeaver(MethodVisitor mv, int access, String name, String desc, String className,
                            int transformationId) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.transformationId = transformationId;
        this.className = className;
        this.methodName = name;
        this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
        this.returnType = Type.getReturnType(desc);
    }

    @Override
    protected void onMethodEnter() {
        // The arguments are boxed into one array before the call and kept in a local. The return
        // and throw calls reuse the same array.
        loadArgArray();
        argsLocal = newLocal(OBJECT_ARRAY);
        storeLocal(argsLocal);
        push(transformationId);
        loadInvokedObject();
        push(className);
        push(methodName);
        loadLocal(argsLocal);
        invokeStatic(BOOT, BEGIN);
        stateLocal = newLocal(OBJECT);
        storeLocal(stateLocal);
        // The catch-all handler starts here. In constructors this point is after the super or this
        // call, so uninitialised this is never covered.
        mark(bodyStart);
    }

    private void loadInvokedObject() {
        if (isStatic) {
            // Static methods pass null as the invoked object.
            visitInsn(Opcodes.ACONST_NULL);
        } else {
            loadThis();
        }
    }

    private void pushCallData() {
        // Pushes the arguments that follow the return value or exception, in the order RETURN and
        // THROW declare them.
        loadLocal(stateLocal);
        push(transformationId);
        loadInvokedObject();
        push(className);
        push(methodName);
        loadLocal(argsLocal);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode == Opcodes.ATHROW || stateLocal < 0) {
            // thrown exceptions are reported by the handler around the body
            return;
        }
        if (opcode == Opcodes.RETURN) {
            // A void return reports null as the value.
            visitInsn(Opcodes.ACONST_NULL);
        } else if (returnType.getSize() == 2) {
            // Long and double take two stack slots. The value is duplicated so the original stays
            // on the stack for the return instruction.
            dup2();
            box(returnType);
        } else {
            dup();
            box(returnType);
        }
        pushCallData();
        invokeStatic(BOOT, RETURN);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (stateLocal >= 0) {
            Label bodyEnd = new Label();
            Label handler = new Label();
            // Marked before the handler, so the handler's own code is outside its range.
            mark(bodyEnd);
            // registered last, so the method's own handlers are tried first
            visitTryCatchBlock(bodyStart, bodyEnd, handler, null);
            mark(handler);
            // Keeps the exception on the stack to be rethrown after it is reported.
            dup();
            pushCallData();
            invokeStatic(BOOT, THROW);
            throwException();
        }
        super.visitMaxs(maxStack, maxLocals);
    }
}
