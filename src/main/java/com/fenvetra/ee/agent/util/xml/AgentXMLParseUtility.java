package com.fenvetra.ee.agent.util.xml;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringOperations;

import org.w3c.dom.Element;

/**
 * Reads the attributes that the agent's filter elements share.
 */
public final class AgentXMLParseUtility {

    public static final String MATCH_TYPE = "match-type";
    public static final String MATCH_PATTERN = "match-pattern";
    public static final String INVERSE = "inverse";
    public static final String REDACTION_REGEX = "redaction-regex";

    private AgentXMLParseUtility() {
    }

    /**
     * The condition in the element's "match-type" (a StringMatchType name, any case),
     * "match-pattern" and optional "inverse" attributes.
     *
     * @throws IllegalArgumentException when the type is missing or unknown
     */
    public static StringMatch parseStringMatch(Element element) {
        // DOM getAttribute gives "" for a missing attribute, so this one check covers both absent
        // and empty.
        String type = element.getAttribute(MATCH_TYPE);
        if (StringOperations.isEmpty(type)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", element.getTagName(), MATCH_TYPE));
        }
        StringMatchType matchType;
        try {
            // Trimmed and upper-cased first, so " regex " and "Regex" both become REGEX.
            matchType = StringMatchType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // The message names the raw value and the tag; the valueOf exception is not kept as
            // the cause.
            throw new IllegalArgumentException("Unknown " + MATCH_TYPE + " \"" + type + "\" in <" + element.getTagName() + ">");
        }
        // A missing match-pattern becomes "", not null.
        StringMatch match = new StringMatch(matchType, element.getAttribute(MATCH_PATTERN));
        // True only for "true" in any case; absent or any other text gives false.
        match.setInverse(Boolean.parseBoolean(element.getAttribute(INVERSE)));
        return match;
    }

    /** The "redaction-regex" attribute; null when absent or empty. */
    public static String parseRedactionRegex(Element element) {
        String regex = element.getAttribute(REDACTION_REGEX);
        return StringOperations.isEmpty(regex) ? null : regex;
    }
}
