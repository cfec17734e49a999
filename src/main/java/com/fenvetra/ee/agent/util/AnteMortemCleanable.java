package com.fenvetra.ee.agent.util;

/**
 * Holds resources that must be given back before its owning thread's state is dropped.
 */
public interface AnteMortemCleanable {

    /** Releases what this object holds; called once, before the object is forgotten. */
    void anteMortemCleanup();
}
