package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Parses {@code <sensitive-data-filters>}: each {@code <sensitive-data-filter>} has an "applies-to"
 * list (env-vars, java-properties, jmx), the match attributes of
 * {@link AgentXMLParseUtility#parseStringMatch} and an optional "redaction-regex".
 */
public class SensitiveDataConfigParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveDataConfigParser");

    static final String SENSITIVE_DATA_FILTERS = "sensitive-data-filters";
    static final String SENSITIVE_DATA_FILTER = "sensitive-data-filter";
    static final String APPLIES_TO = "applies-to";

    public static List<SensitiveDataConfig> parse(Element topElement) {
        List<SensitiveDataConfig> configs = new ArrayList<SensitiveDataConfig>();
        // A null element yields an empty, modifiable list, not null.
        if (topElement == null) {
            return configs;
        }
        Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_DATA_FILTERS);
        if (filtersElement == null) {
            logger.info("No <sensitive-data-filters> element present, data scrubbing disabled.");
            return configs;
        }
        // One invalid filter throws out of the whole parse, so no partial list is returned.
        for (Element filter : XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_DATA_FILTER)) {
            configs.add(parseFilter(filter));
        }
        return configs;
    }

    static SensitiveDataConfig parseFilter(Element filterElement) {
        String appliesTo = filterElement.getAttribute(APPLIES_TO);
        // DOM returns "" for a missing attribute, so a missing attribute and an empty one are
        // rejected alike.
        if (StringOperations.isEmpty(appliesTo)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", SENSITIVE_DATA_FILTER, APPLIES_TO));
        }
        Set<SensitiveDataConfig.Type> types = EnumSet.noneOf(SensitiveDataConfig.Type.class);
        // Unrecognised names are only logged. A filter whose names are all unrecognised is still
        // kept, with an empty type set, so it applies to no data.
        for (String token : StringRegexOperations.split(appliesTo, ",")) {
            SensitiveDataConfig.Type type = SensitiveDataConfig.Type.fromConfigName(token);
            if (type == null) {
                logger.warn("Unrecognized " + APPLIES_TO + " value in sensitive data filter: " + token);
            } else {
                types.add(type);
            }
        }
        // Invalid regex syntax surfaces here as an IllegalArgumentException.
        return new SensitiveDataConfig(types, AgentXMLParseUtility.parseStringMatch(filterElement),
                AgentXMLParseUtility.parseRedactionRegex(filterElement));
    }
}
