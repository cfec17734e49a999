package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Collection;
import java.util.Collections;

/**
 * Matches the class with the given name and every class that extends it, directly or further down.
 */
public class MatchSuperClassNameFilter extends AComplexClassMethodFilter {

    /** Every method (constructors excepted). */
    public MatchSuperClassNameFilter(String name) {
        super(name, null, null, null, null, null, null);
    }

    public MatchSuperClassNameFilter(String name, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, null);
    }

    public MatchSuperClassNameFilter(String name, Collection<MethodInfo> methods) {
        super(name, null, methods, null, null, null, null);
    }

    /** The methods with these names, whatever their signature. */
    public MatchSuperClassNameFilter(String name, String[] methodNames) {
        super(name, null, null, methodNames, null, null, null);
    }

    public MatchSuperClassNameFilter(String name, StringMatchBoot methodNameMatch) {
        super(name, null, null, null, methodNameMatch, null, null);
    }

    public MatchSuperClassNameFilter(String name, AMethodFilter methodFilter) {
        super(name, null, null, null, null, methodFilter, null);
    }

    public MatchSuperClassNameFilter(StringMatchBoot nameMatch, MethodInfo method) {
        super(null, nameMatch, Collections.singletonList(method), null, null, null, null);
    }

    public MatchSuperClassNameFilter(StringMatchBoot nameMatch, StringMatchBoot methodNameMatch) {
        super(null, nameMatch, null, null, methodNameMatch, null, null);
    }

    /** Only the matched classes whose name the class name filter also accepts. */
    public MatchSuperClassNameFilter(String name, AClassNameFilter classNameFilter, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, classNameFilter);
    }

    @Override
    protected boolean matchClassPart(ClassInfo classInfo) {
        // The named class matches itself, not only its subclasses.
        if (matchName(classInfo.getClassName())) {
            return true;
        }
        // Only ancestors that could be found are listed. A class whose chain breaks above a
        // missing class cannot match a name beyond the break.
        for (String superName : classInfo.getSuperClassNames()) {
            if (matchName(superName)) {
                return true;
            }
        }
        return false;
    }
}
