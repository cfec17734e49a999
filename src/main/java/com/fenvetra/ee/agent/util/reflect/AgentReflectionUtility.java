package com.fenvetra.ee.agent.util.reflect;

/**
 * Type checks by class name, so the agent can test application objects against types it does not
 * load itself.
 */
public final class AgentReflectionUtility {

    private AgentReflectionUtility() {
    }

    /**
     * Whether {@code clazz} is the class named {@code className} or a subtype of it (through
     * superclasses or interfaces, at any depth).
     */
    public static boolean equalsOrIsAssignableFrom(Class<?> clazz, String className) {
        if (clazz == null || className == null) {
            return false;
        }
        // Names are compared in Class.getName form, so a nested type is written like
        // "java.util.Map$Entry".
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className) || implementsInterface(c, className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code clazz} or one of its superclasses implements the interface named
     * {@code interfaceName}, directly or through other interfaces.
     */
    public static boolean implementsInterface(Class<?> clazz, String interfaceName) {
        // A null clazz gives false. For an interface, only its super-interfaces count, not the
        // interface itself.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals(interfaceName) || implementsInterface(i, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether {@code clazz} is the class named {@code className} or extends it.
     */
    public static boolean extendsFromClass(Class<?> clazz, String className) {
        // Superclasses only; interfaces never match here.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static String getClassName(Class<?> clazz) {
        return clazz == null ? "null" : clazz.getName();
    }
}
