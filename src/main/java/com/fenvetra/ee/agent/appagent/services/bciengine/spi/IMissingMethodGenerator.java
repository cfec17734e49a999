package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Generates the class file of a class that implements an interface with methods that do nothing.
 */
public interface IMissingMethodGenerator {

    /**
     * @param classLoader the loader that the class is meant for
     * @return the class file
     */
    byte[] generateClass(ClassLoader classLoader);
}
