package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Collection;
import java.util.Collections;

/**
 * Matches the classes that implement the given interface, directly or through an ancestor or another
 * interface. The interface itself is not matched.
 */
public class MatchInterfaceFilter extends AComplexClassMethodFilter {

    /** Every method (constructors excepted). */
    public MatchInterfaceFilter(String name) {
        super(name, null, null, null, null, null, null);
    }

    public MatchInterfaceFilter(String name, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, null);
    }

    public MatchInterfaceFilter(String name, Collection<MethodInfo> methods) {
        super(name, null, methods, null, null, null, null);
    }

    /** The methods with these names, whatever their signature. */
    public MatchInterfaceFilter(String name, String[] methodNames) {
        super(name, null, null, methodNames, null, null, null);
    }

    public MatchInterfaceFilter(String name, StringMatchBoot methodNameMatch) {
        super(name, null, null, null, methodNameMatch, null, null);
    }

    public MatchInterfaceFilter(String name, AMethodFilter methodFilter) {
        super(name, null, null, null, null, methodFilter, null);
    }

    public MatchInterfaceFilter(StringMatchBoot nameMatch, MethodInfo method) {
        super(null, nameMatch, Collections.singletonList(method), null, null, null, null);
    }

    public MatchInterfaceFilter(StringMatchBoot nameMatch, StringMatchBoot methodNameMatch) {
        super(null, nameMatch, null, null, methodNameMatch, null, null);
    }

    /** Only the matched classes whose name the class name filter also accepts. */
    public MatchInterfaceFilter(String name, AClassNameFilter classNameFilter, MethodInfo method) {
        super(name, null, Collections.singletonList(method), null, null, null, classNameFilter);
    }

    @Override
    protected boolean matchClassPart(ClassInfo classInfo) {
        // Interfaces themselves are never matched, even one that extends the named interface.
        if (classInfo.isInterface()) {
            return false;
        }
        // Takes all interfaces, including inherited ones, so a class matches through an ancestor's
        // or a super-interface's interface.
        for (String intf : classInfo.getAllInterfaceNames()) {
            if (matchName(intf)) {
                return true;
            }
        }
        return false;
    }
}
