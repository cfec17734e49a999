/*
 * Holds two plain boolean flags, premain startup and Sun JVM, each with a getter and setter; both
 * read false until set.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Agent properties unique to the Java Agent.
 */
final class JavaAgentProperties {

    private boolean inPremain;
    private boolean sunJVM;

    public boolean isInPremain() {
        return inPremain;
    }

    public void setInPremain(boolean value) {
        this.inPremain = value;
    }

    public boolean isSunJVM() {
        return sunJVM;
    }

    public void setSunJVM(boolean value) {
        this.sunJVM = value;
    }
}
