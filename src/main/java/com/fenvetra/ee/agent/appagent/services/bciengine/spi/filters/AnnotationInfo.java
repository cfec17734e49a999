package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * An annotation on a class or method being transformed, by its type descriptor
 * (for example {@code Ljavax/ws/rs/Path;}).
 */
public class AnnotationInfo {

    /**
     * Descriptor form with a leading L and trailing semicolon, not the dotted class name; toString
     * returns it unchanged.
     */
    private final String desc;

    public AnnotationInfo(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
