package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Classes (by name) that no rule may transform.
 */
public class CustomExclude {

    private final StringMatchBoot classNameMatch;

    public CustomExclude(StringMatchBoot classNameMatch) {
        this.classNameMatch = classNameMatch;
    }

    public boolean matches(String className) {
        return classNameMatch.matches(className);
    }

    /**
     * Equality follows the name match alone, so two excludes built from equal matches count as one
     * in a set.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CustomExclude && classNameMatch.equals(((CustomExclude) o).classNameMatch);
    }

    @Override
    public int hashCode() {
        return classNameMatch.hashCode();
    }
}
