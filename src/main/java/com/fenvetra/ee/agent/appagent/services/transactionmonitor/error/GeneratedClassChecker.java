package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Recognises classes generated at run time (JDK proxies, CGLIB, Javassist, ByteBuddy, lambdas),
 * whose names change between runs and so must not become part of an error's key.
 */
@Singleton
public class GeneratedClassChecker
{
    private static final String[] GENERATED_MARKERS = {"$$EnhancerBy", "$$FastClassBy", "$$Lambda", "_$$_javassist",
            "$ByteBuddy$", "$HibernateProxy$", "$$SpringCGLIB$$"};

    @Inject
    public GeneratedClassChecker()
    {
    }

    public boolean isGeneratedClass(String className)
    {
        if (className == null)
        {
            return false;
        }
        // JDK dynamic proxies are recognised by a package or name prefix, not by a marker inside
        // the name.
        if (className.startsWith("com.sun.proxy.$Proxy") || className.startsWith("jdk.proxy")
                || className.startsWith("$Proxy"))
        {
            return true;
        }
        for (String marker : GENERATED_MARKERS)
        {
            if (className.contains(marker))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The name up to the first "$$" of a generated class (the class it was made from), else the
     * name unchanged.
     */
    public String getStableName(String className)
    {
        if (!isGeneratedClass(className))
        {
            return className;
        }
        int index = className.indexOf("$$");
        // An index of 0 would give an empty name, so names starting with "$$", and proxies without
        // "$$", come back whole. For example, "a.B$$EnhancerByCGLIB$$1" gives "a.B".
        return index > 0 ? className.substring(0, index) : className;
    }
}
