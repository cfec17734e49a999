package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A filter made of a class part and a method part. The class part is a name (or a name match)
 * that the subclass compares with the class, its ancestors, its interfaces or its annotations.
 * The method part is one of: every method (none given), named methods ({@link MethodInfo}s), bare
 * method names (any signature), a name match, or an {@link AMethodFilter}. Constructors and static
 * initialisers match only where the method part names them.
 */
public abstract class AComplexClassMethodFilter extends ClassMethodFilter {

    private final String name;
    private final StringMatchBoot nameMatch;
    private final List<MethodInfo> methods;
    private final Set<String> methodNames;
    private final StringMatchBoot methodNameMatch;
    private final AMethodFilter methodFilter;
    private final AClassNameFilter classNameFilter;

    protected AComplexClassMethodFilter(String name, StringMatchBoot nameMatch, Collection<MethodInfo> methods,
                                        String[] methodNames, StringMatchBoot methodNameMatch,
                                        AMethodFilter methodFilter, AClassNameFilter classNameFilter) {
        this.name = name;
        this.nameMatch = nameMatch;
        // Copied so the filter's matching and equality cannot change afterwards. Null and empty
        // differ: null means "not given", while an empty list matches no method.
        this.methods = methods == null ? null : Collections.unmodifiableList(new ArrayList<MethodInfo>(methods));
        this.methodNames = methodNames == null ? null
                : Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(methodNames)));
        this.methodNameMatch = methodNameMatch;
        this.methodFilter = methodFilter;
        this.classNameFilter = classNameFilter;
    }

    /**
     * Whether the class part accepts this name.
     */
    protected boolean matchName(String candidate) {
        // A class with no name, such as an absent ancestor, never matches.
        if (candidate == null) {
            return false;
        }
        // A name match, when present, overrides the plain name. Every constructor passes one of
        // the two, so name is non-null whenever nameMatch is null.
        if (nameMatch != null) {
            return nameMatch.matches(candidate);
        }
        return name.equals(candidate);
    }

    @Override
    public final boolean matchClass(ClassInfo classInfo) {
        // The cheap check on the class's own name comes first, so rejected classes skip the class
        // part, which may walk ancestors, interfaces or annotations.
        if (classNameFilter != null && !classNameFilter.matchClassName(classInfo.getClassName())) {
            return false;
        }
        return matchClassPart(classInfo);
    }

    protected abstract boolean matchClassPart(ClassInfo classInfo);

    /**
     * Whether the filter names no methods, i.e. stands for the whole class.
     */
    public boolean isWholeClass() {
        return methods == null && methodNames == null && methodNameMatch == null && methodFilter == null;
    }

    @Override
    public boolean matchMethod(com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo method) {
        // Only one method part is set by any constructor. The checks run in the same order as the
        // fields, so the first non-null part decides alone.
        if (methods != null) {
            for (MethodInfo m : methods) {
                if (m.matches(method)) {
                    return true;
                }
            }
            return false;
        }
        if (methodNames != null) {
            return methodNames.contains(method.getName());
        }
        if (methodNameMatch != null) {
            return methodNameMatch.matches(method.getName());
        }
        if (methodFilter != null) {
            return methodFilter.matchMethod(method);
        }
        // every method, but constructors and static initialisers only when named
        return !method.getName().startsWith("<");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The concrete class must be the same, so a MatchClassNameFilter and a
        // MatchInterfaceFilter with the same parts are never equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AComplexClassMethodFilter other = (AComplexClassMethodFilter) o;
        return eq(name, other.name) && eq(nameMatch, other.nameMatch) && eq(methods, other.methods)
                && eq(methodNames, other.methodNames) && eq(methodNameMatch, other.methodNameMatch)
                && eq(methodFilter, other.methodFilter) && eq(classNameFilter, other.classNameFilter);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only some fields are hashed. Equal filters agree on all of these, so this stays
        // consistent with equals.
        int h = getClass().hashCode();
        h = h * 31 + (name == null ? 0 : name.hashCode());
        h = h * 31 + (methods == null ? 0 : methods.hashCode());
        h = h * 31 + (methodNames == null ? 0 : methodNames.hashCode());
        return h;
    }

    @Override
    public String toString() {
        Object method = methods != null ? methods : methodNames != null ? methodNames
                : methodNameMatch != null ? methodNameMatch : methodFilter != null ? methodFilter : "*";
        return getClass().getSimpleName() + "[" + (name != null ? name : nameMatch) + ", " + method + "]";
    }
}
