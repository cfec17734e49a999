package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Opcodes;

/**
 * The JVM opcodes that code building bytecode (the JSP parsers) uses.
 */
public class ASMOpcodes {

    private static final ASMOpcodes INSTANCE = new ASMOpcodes();

    /**
     * Read through the instance, so callers need no direct reference to ASM's Opcodes class.
     */
    public final int aLoad = Opcodes.ALOAD;
    public final int getStatic = Opcodes.GETSTATIC;
    public final int invokeStatic = Opcodes.INVOKESTATIC;
    public final int invokeVirtual = Opcodes.INVOKEVIRTUAL;
    public final int invokeInterface = Opcodes.INVOKEINTERFACE;

    private ASMOpcodes() {
    }

    public static ASMOpcodes getInstance() {
        return INSTANCE;
    }
}
