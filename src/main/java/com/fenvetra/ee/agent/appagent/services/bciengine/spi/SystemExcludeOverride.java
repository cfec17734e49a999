package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Classes (by name) that may be transformed although they are in the packages the engine leaves
 * alone by default.
 */
public class SystemExcludeOverride {

    private final StringMatchBoot classNameMatch;

    public SystemExcludeOverride(StringMatchBoot classNameMatch) {
        this.classNameMatch = classNameMatch;
    }

    public boolean matches(String className) {
        return classNameMatch.matches(className);
    }

    /**
     * Equality follows the name match alone, so two overrides built from equal matches count as
     * one in a set.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SystemExcludeOverride && classNameMatch.equals(((SystemExcludeOverride) o).classNameMatch);
    }

    @Override
    public int hashCode() {
        return classNameMatch.hashCode();
    }
}
