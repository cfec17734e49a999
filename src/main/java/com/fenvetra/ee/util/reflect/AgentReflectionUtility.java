package com.fenvetra.ee.util.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * The agent kernel's reflection access object: it opens members of application classes for the
 * agent, using the Java 9+ permission obtainer the kernel hands in when plain
 * {@link AccessibleObject#setAccessible(boolean)} is refused by the module system.
 */
public class AgentReflectionUtility {

    private final Object java9PermissionObtainer;

    public AgentReflectionUtility(Object java9PermissionObtainer) {
        this.java9PermissionObtainer = java9PermissionObtainer;
    }

    public Object getJava9PermissionObtainer() {
        return java9PermissionObtainer;
    }

    /**
     * Makes {@code member} accessible.
     *
     * @return whether it is accessible now
     */
    public boolean makeAccessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
