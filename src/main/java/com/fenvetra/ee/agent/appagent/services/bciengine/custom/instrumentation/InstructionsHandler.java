package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;

import java.util.List;

/**
 * Replaces method calls in the code of a transformed method. The handler says which kinds of
 * instructions it wants to see ({@link #require}); those are recorded as they pass, and for every
 * method call the handler may write code of its own in place of the call
 * ({@link #visitMethodInsn} returns true), looking back at the recorded instructions.
 *
 * @param <T> what the handler keeps about the method
 */
public abstract class InstructionsHandler<T> {

    /**
     * Whether instructions carried by this visitor method ("visitLdcInsn", "visitFieldInsn", ...)
     * are recorded for the handler.
     */
    public abstract boolean require(String methodName);

    /**
     * Whether the handler has already been applied to the class, so that it is not applied twice.
     */
    public abstract boolean isInjected();

    /**
     * Called for every method call of the transformed method.
     *
     * @param callbackToInject where the replacement code goes
     * @param instructions     the recorded instructions before the call, oldest first
     * @return true when the handler wrote code in place of the call, which is then dropped
     */
    public abstract boolean visitMethodInsn(int opcode, String owner, String name, String desc,
                                            IMethodCodeTransformer callbackToInject, List<Instruction> instructions);
}
