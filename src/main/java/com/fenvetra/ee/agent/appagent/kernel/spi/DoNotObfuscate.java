package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marks a class whose names must stay as written because they are looked up by name.
 */
public interface DoNotObfuscate {
}
