package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

/**
 * Builds class and method filters from the match types of configured rules (POJO definitions).
 */
public class TransformationRuleHelper {

    /**
     * Only static helpers; never instantiated.
     */
    private TransformationRuleHelper() {
    }

    /**
     * A filter for the methods with this name (any signature) of the classes that the match type
     * and class name describe; null, with an error logged, for a match type it does not know.
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMatchTypeBoot matchType, String className,
                                                            String methodName, IADLogger logger, IJava9Util java9Util) {
        // The method is matched by name only. A null filter is logged here, and the caller gets
        // the null back.
        ClassMethodFilter filter = createClassMethodFilter(matchType, className, new MethodInfo(methodName));
        if (filter == null) {
            logger.error("Unsupported match type " + matchType + " for class " + className + ", method " + methodName);
        }
        return filter;
    }

    /**
     * A filter for the named method of the classes that the match type and class name describe:
     * MATCHES_CLASS (the class itself), INHERITS_FROM_CLASS or EXTENDS_CLASS (the class and its
     * subclasses),
     * IMPLEMENTS_INTERFACE (its implementors), HAS_CLASS_ANNOTATION (the classes annotated with
     * it); null for any other match type.
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMatchTypeBoot matchType, String className,
                                                            MethodInfo methodInfo) {
        // Matching is on the match type's string form. A null match type becomes "null" and gets a
        // null filter instead of throwing.
        String type = String.valueOf(matchType);
        if ("MATCHES_CLASS".equals(type)) {
            return new MatchClassNameFilter(className, methodInfo);
        }
        // Both names build the same superclass filter, which matches the class and its subclasses.
        if ("INHERITS_FROM_CLASS".equals(type) || "EXTENDS_CLASS".equals(type)) {
            return new MatchSuperClassNameFilter(className, methodInfo);
        }
        if ("IMPLEMENTS_INTERFACE".equals(type)) {
            return new MatchInterfaceFilter(className, methodInfo);
        }
        if ("HAS_CLASS_ANNOTATION".equals(type)) {
            return new MatchClassAnnotationFilter(className, methodInfo);
        }
        // Callers decide what an unknown match type means: the logging overload returns null,
        // while BCIMatchRule throws.
        return null;
    }
}
