package com.fenvetra.ee.agent.appagent;

/**
 * A class, by name, with the bytes it is to be defined with.
 */
public class ModifiedClassDefinition {

    private final String className;
    private final byte[] classBytes;

    public ModifiedClassDefinition(String className, byte[] classBytes) {
        this.className = className;
        this.classBytes = classBytes;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes reach every other holder.
     */
    public byte[] getClassBytes() {
        return classBytes;
    }
}
