package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

import java.util.Arrays;

/**
 * One instruction of a method being transformed, as an instructions handler sees it: the name of
 * the visitor method that carried it (for example "visitLdcInsn"), its opcode, and its operands.
 */
public class Instruction {

    private final String method;
    private final int opcode;
    private final Object[] vars;

    public Instruction(String method, int opcode, Object... vars) {
        this.method = method;
        this.opcode = opcode;
        // The operands array is kept as passed and getVars returns that same array, so changes to
        // it show in this instruction.
        this.vars = vars;
    }

    public String getMethod() {
        return method;
    }

    public int getOpcode() {
        return opcode;
    }

    public Object[] getVars() {
        return vars;
    }

    @Override
    public String toString() {
        // Example: "visitVarInsn(25, [1])" for ALOAD 1.
        return method + "(" + opcode + ", " + Arrays.toString(vars) + ")";
    }
}
