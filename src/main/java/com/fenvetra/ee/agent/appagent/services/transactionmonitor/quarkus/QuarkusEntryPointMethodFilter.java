/*
 * Selects methods that carry either the Quarkus or the Spring-style Scheduled annotation. It
 * compares each annotation's type descriptor against a static set that is built once when the
 * class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappings;

import java.util.HashSet;
import java.util.Set;

public class QuarkusEntryPointMethodFilter extends AMethodFilter {

    private static final Set<String> annotations = new HashSet<String>();

    static {
        annotations.add(DefaultMappings.convertToTypeDescriptor(QuarkusConstants.QUARKUS_SCHEDULED_ANNOTATION));
        annotations.add(DefaultMappings.convertToTypeDescriptor(QuarkusConstants.QUARKUS_SPRING_EXT_SCHEDULED_ANNOTATION));
    }

    /**
     * Returns true at the first annotation whose descriptor is in the set; a method with no
     * annotations gives false.
     */
    public boolean matchMethod(MethodInfo methodInfo) {

        for (AnnotationInfo annotationInfo : methodInfo.getAnnotations()) {
            if (annotations.contains(annotationInfo.getDesc())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return annotations.hashCode();
    }

    /**
     * Any two instances are equal and share one hash taken from the same static set, so equals and
     * hashCode stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof QuarkusEntryPointMethodFilter;
    }
}
