package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

/**
 * A method by its name and JVM descriptor.
 */
public class MethodSignature {

    private final String name;
    private final String desc;

    public MethodSignature(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature other = (MethodSignature) o;
        // Both parts are compared exactly, so the same name with another descriptor is a different
        // signature. Neither part may be null.
        return name.equals(other.name) && desc.equals(other.desc);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + desc.hashCode();
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
