package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Collection;
import java.util.Collections;

/**
 * Matches the classes that carry the given annotation (by its class name).
 */
public class MatchClassAnnotationFilter extends AComplexClassMethodFilter {

    /** Every method (constructors excepted). */
    public MatchClassAnnotationFilter(String name) {
        super(name, null, null, null, null, null, null);
    }

    public MatchClassAnnotationFilter(String name, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, null);
    }

    public MatchClassAnnotationFilter(String name, Collection<MethodInfo> methods) {
        super(name, null, methods, null, null, null, null);
    }

    /** The methods with these names, whatever their signature. */
    public MatchClassAnnotationFilter(String name, String[] methodNames) {
        super(name, null, null, methodNames, null, null, null);
    }

    public MatchClassAnnotationFilter(String name, StringMatchBoot methodNameMatch) {
        super(name, null, null, null, methodNameMatch, null, null);
    }

    public MatchClassAnnotationFilter(String name, AMethodFilter methodFilter) {
        super(name, null, null, null, null, methodFilter, null);
    }

    public MatchClassAnnotationFilter(StringMatchBoot nameMatch, MethodInfo method) {
        super(null, nameMatch, Collections.singletonList(method), null, null, null, null);
    }

    public MatchClassAnnotationFilter(StringMatchBoot nameMatch, StringMatchBoot methodNameMatch) {
        super(null, nameMatch, null, null, methodNameMatch, null, null);
    }

    /** Only the matched classes whose name the class name filter also accepts. */
    public MatchClassAnnotationFilter(String name, AClassNameFilter classNameFilter, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, classNameFilter);
    }

    @Override
    protected boolean matchClassPart(ClassInfo classInfo) {
        for (String desc : classInfo.getAnnotationDescs()) {
            // A descriptor such as "Ljavax/ws/rs/Path;" is stripped of L and ';' and dotted into
            // "javax.ws.rs.Path" before matching. Anything of length two or less is skipped.
            if (desc.length() > 2 && matchName(desc.substring(1, desc.length() - 1).replace('/', '.'))) {
                return true;
            }
        }
        return false;
    }
}
