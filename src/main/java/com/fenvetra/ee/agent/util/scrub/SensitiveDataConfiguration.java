package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import org.w3c.dom.Element;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sensitive data filters set through node properties. Each property holds the XML of its filter
 * section (for example {@code <sensitive-data-filters>...</sensitive-data-filters>}), parsed as the
 * same section of the configuration file is. A value that cannot be parsed is logged and leaves
 * the filters as they were; an empty value removes them. Each change replaces the list object, so
 * readers can tell a change by identity.
 */
@Singleton
@NodePropertyListener(id = "SensitiveDataConfiguration")
public class SensitiveDataConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveDataConfiguration");

    /**
     * Setters run on the property-change thread while readers run elsewhere. Each list is replaced
     * whole and never mutated, so a volatile read always sees a complete list.
     */
    private volatile List<SensitiveDataConfig> nodePropertyDataFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveURLConfig> nodePropertyUrlFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveMessageConfig> nodePropertyMessageFilters = CollectionHelper.emptySerializableList();

    @Inject
    public SensitiveDataConfiguration() {
    }

    public List<SensitiveDataConfig> getNodePropertyDataFilters() {
        return nodePropertyDataFilters;
    }

    public List<SensitiveURLConfig> getNodePropertyUrlFilters() {
        return nodePropertyUrlFilters;
    }

    public List<SensitiveMessageConfig> getNodePropertyMessageFilters() {
        return nodePropertyMessageFilters;
    }

    /** The section XML wrapped in a root element; null when it is empty or unparsable. */
    static Element wrap(String sectionXml) {
        try {
            // The parsers look for the section as a direct child of the element they are given.
            // Wrapping makes the property's top-level element that child.
            return XMLParseUtility.getXmlDocumentFromString("<root>" + sectionXml + "</root>").getDocumentElement();
        } catch (Exception e) {
            logger.warn("Cannot parse sensitive data filter node property: " + sectionXml, e);
            return null;
        }
    }

    @NodeProperty(key = "sensitive-data-filters", defaultValue = "",
            description = "XML <sensitive-data-filters> section applied in addition to the configured data filters")
    public void setNodePropertyDataFilters(String sectionXml) {
        // A blank or whitespace-only value clears the filters, unlike an unparsable value.
        if (StringOperations.isEmptyAfterTrim(sectionXml)) {
            nodePropertyDataFilters = CollectionHelper.emptySerializableList();
            return;
        }
        Element root = wrap(sectionXml);
        if (root != null) {
            try {
                // Well-formed XML without a <sensitive-data-filters> child parses to an empty list
                // and so removes the filters.
                nodePropertyDataFilters = SensitiveDataConfigParser.parse(root);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid sensitive data filter node property", e);
            }
        }
    }

    @NodeProperty(key = "sensitive-url-filters", defaultValue = "",
            description = "XML <sensitive-url-filters> section applied in addition to the configured url filters")
    public void setNodePropertyUrlFilters(String sectionXml) {
        if (StringOperations.isEmptyAfterTrim(sectionXml)) {
            nodePropertyUrlFilters = CollectionHelper.emptySerializableList();
            return;
        }
        Element root = wrap(sectionXml);
        if (root != null) {
            try {
                nodePropertyUrlFilters = SensitiveURLConfigParser.parse(root);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid sensitive url filter node property", e);
            }
        }
    }

    @NodeProperty(key = "sensitive-message-filters", defaultValue = "",
            description = "XML <sensitive-message-filters> section applied in addition to the configured message filters")
    public void setNodePropertyMessageFilters(String sectionXml) {
        if (StringOperations.isEmptyAfterTrim(sectionXml)) {
            nodePropertyMessageFilters = CollectionHelper.emptySerializableList();
            return;
        }
        Element root = wrap(sectionXml);
        if (root != null) {
            try {
                nodePropertyMessageFilters = SensitiveMessageConfigParser.parse(root);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid sensitive message filter node property", e);
            }
        }
    }
}
