package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import java.util.Set;

/**
 * A class as the class filters see it: its name, its ancestors, all interfaces it implements
 * (inherited ones too) and its annotations. Names are in Java form (dots).
 */
public interface ClassInfo {

    /**
     * Dotted Java form, so name filters compare it directly with names like java.lang.Runnable.
     */
    String getClassName();

    /**
     * MatchInterfaceFilter rejects any class for which this is true.
     */
    boolean isInterface();

    /**
     * The superclasses, nearest first, up to java.lang.Object as far as they can be found.
     */
    java.util.List<String> getSuperClassNames();

    /**
     * Every interface the class implements, directly, through its ancestors or through other
     * interfaces.
     */
    Set<String> getAllInterfaceNames();

    /**
     * The descriptors of the class's annotations.
     */
    Set<String> getAnnotationDescs();
}
