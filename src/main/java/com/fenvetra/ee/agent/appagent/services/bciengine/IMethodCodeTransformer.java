package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Where an instructions handler writes the code that replaces an instruction of the method being
 * transformed.
 */
public interface IMethodCodeTransformer {

    void visitVarInsn(int opcode, int var);

    void visitLdcInsn(Object value);

    /**
     * No interface flag is passed with the call.
     */
    void visitMethodInsn(int opcode, String owner, String name, String desc);

    /**
     * Notes (in the log) that the handler put code of its own into the method.
     */
    void logCodeInterceptor(String what);
}
