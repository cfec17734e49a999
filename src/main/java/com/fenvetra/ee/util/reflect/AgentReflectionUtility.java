package com.fenvetra.ee.util.reflect;

import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

/**
 * The agent kernel's reflection access object: it opens members of application classes for the
 * agent, using the Java 9+ permission obtainer the kernel hands in when plain
 * {@link AccessibleObject#setAccessible(boolean)} is refused by the module system.
 */
public class AgentReflectionUtility {

    private final Java9PermissionObtainer java9PermissionObtainer;

    public AgentReflectionUtility(Java9PermissionObtainer java9PermissionObtainer) {
        this.java9PermissionObtainer = java9PermissionObtainer;
    }

    public Java9PermissionObtainer getJava9PermissionObtainer() {
        return java9PermissionObtainer;
    }

    /**
     * Forgets the remembered reflective lookups of the agent, so they are looked up again (after
     * the agent was disabled and classes may have been reloaded).
     */
    public void flushCaches() {
        // A static call, not tied to this instance.
        com.fenvetra.ee.agent.util.reflect.ReflectionUtility.clearCache();
    }

    /**
     * Makes {@code member} accessible.
     *
     * @return whether it is accessible now
     */
    public boolean makeAccessible(AccessibleObject member) {
        try {
            // RuntimeException covers both the module system's InaccessibleObjectException and
            // SecurityException.
            member.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            // refused by the module system: open the declaring class's package and try again
        }
        // Without an obtainer, or for an object that is not a Member, there is no declaring class
        // to open, so the first refusal stands.
        if (java9PermissionObtainer == null || !(member instanceof Member)) {
            return false;
        }
        try {
            // After the package is opened, the same call is tried once more; a second refusal
            // gives false, never an exception.
            java9PermissionObtainer.obtainPermission(((Member) member).getDeclaringClass());
            member.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
