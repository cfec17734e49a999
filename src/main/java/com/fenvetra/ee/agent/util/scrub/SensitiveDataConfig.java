package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One data filter: which kinds of data it applies to, the condition on the (lower-cased) key, and
 * optionally a redaction pattern; without one the whole value is masked, with one only the parts
 * it matches.
 */
public class SensitiveDataConfig {

    /** The kinds of key/value data a filter can apply to. */
    public enum Type {
        ENVIRONMENT_VARIABLES("env-vars"),
        SYSTEM_PROPERTIES("java-properties"),
        JMX("jmx"),
        /** Stands for a missing type; no filter applies to it. */
        UNKNOWN("unknown");

        private final String configName;

        Type(String configName) {
            this.configName = configName;
        }

        /** The name used in the "applies-to" attribute. */
        public String getConfigName() {
            return configName;
        }

        /** The type named in configuration (any case); null when unknown. */
        public static Type fromConfigName(String name) {
            for (Type t : values()) {
                // UNKNOWN is skipped, so "unknown" in configuration is rejected like any other
                // unrecognised name. The name must not be null. Surrounding spaces are ignored, so
                // " JMX " gives JMX.
                if (t != UNKNOWN && t.configName.equalsIgnoreCase(name.trim())) {
                    return t;
                }
            }
            return null;
        }
    }

    private final Set<Type> appliesTo;
    private final StringMatch stringMatch;
    private final Pattern redactionPattern;

    public SensitiveDataConfig(Set<Type> appliesTo, StringMatch stringMatch, String redactionRegex) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // needs its own branch. The copy also keeps later changes to the caller's set out.
        this.appliesTo = appliesTo.isEmpty() ? Collections.<Type>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(appliesTo));
        this.stringMatch = stringMatch;
        // The regex is compiled once here. An invalid one throws PatternSyntaxException, an
        // IllegalArgumentException, from the constructor.
        this.redactionPattern = redactionRegex == null ? null : Pattern.compile(redactionRegex);
    }

    public Set<Type> getAppliesTo() {
        return appliesTo;
    }

    public StringMatch getStringMatch() {
        return stringMatch;
    }

    /** Null when the whole value is masked. */
    public Pattern getRedactionPattern() {
        return redactionPattern;
    }

    @Override
    public String toString() {
        return "SensitiveDataConfig[" + appliesTo + ", " + stringMatch + ", " + redactionPattern + "]";
    }
}
