package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parses {@code <sensitive-url-filters>}: each {@code <sensitive-url-filter>} has the match
 * attributes of {@link AgentXMLParseUtility#parseStringMatch} for the URL, an optional "delimiter"
 * (default "/"), an optional "segment" list of 1-based segment numbers, and an optional
 * "param-pattern" regex naming query parameters to mask. A filter must mask something.
 */
public class SensitiveURLConfigParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveURLConfigParser");

    static final String SENSITIVE_URL_FILTERS = "sensitive-url-filters";
    static final String SENSITIVE_URL_FILTER = "sensitive-url-filter";
    static final String DELIMITER = "delimiter";
    static final String SEGMENT = "segment";
    static final String PARAM_PATTERN = "param-pattern";

    public static List<SensitiveURLConfig> parse(Element topElement) {
        List<SensitiveURLConfig> configs = new ArrayList<SensitiveURLConfig>();
        if (topElement == null) {
            return configs;
        }
        Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_URL_FILTERS);
        if (filtersElement == null) {
            logger.info("No <sensitive-url-filters> element present, url scrubbing disabled.");
            return configs;
        }
        // One invalid filter throws out of the whole parse, so no partial list is returned.
        for (Element filter : XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_URL_FILTER)) {
            configs.add(parseFilter(filter));
        }
        return configs;
    }

    static SensitiveURLConfig parseFilter(Element filterElement) {
        Set<Integer> segments = new TreeSet<Integer>();
        String segmentList = filterElement.getAttribute(SEGMENT);
        if (StringOperations.isNotEmpty(segmentList)) {
            for (String s : StringOperations.parseCommaSeparatedString(segmentList)) {
                // Unparsable text becomes -1, so "x", "0" and "-2" are all rejected by the check
                // below.
                int n = StringOperations.safeParseInteger(s, -1);
                if (n < 1) {
                    throw new IllegalArgumentException("Invalid segment \"" + s + "\" in <" + SENSITIVE_URL_FILTER + ">");
                }
                segments.add(n);
            }
        }
        String paramPattern = filterElement.getAttribute(PARAM_PATTERN);
        // DOM returns "" for a missing attribute. Both missing and empty mean no query parameters
        // are masked.
        if (StringOperations.isEmpty(paramPattern)) {
            paramPattern = null;
        }
        // A filter that masks neither segments nor parameters would do nothing, so it is rejected.
        if (segments.isEmpty() && paramPattern == null) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" or \"%s\" attribute",
                    SENSITIVE_URL_FILTER, SEGMENT, PARAM_PATTERN));
        }
        // A missing delimiter attribute arrives as "", which the constructor turns into "/".
        return new SensitiveURLConfig(AgentXMLParseUtility.parseStringMatch(filterElement),
                filterElement.getAttribute(DELIMITER), segments, paramPattern);
    }
}
