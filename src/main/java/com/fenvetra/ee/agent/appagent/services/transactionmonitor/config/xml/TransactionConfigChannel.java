/*
 * Turns the controller's match point XML into one IEntryPointConfiguration per entry point
 * delegate and pushes it to that delegate. configure must run first: it stores the delegate map,
 * gives every delegate the defaults built by readEntryPointConfiguration with a null element, and
 * registers this object as a config listener. serviceConfigChanged later parses the XML, picks
 * each delegate's element and calls reconfigure. readEntryPointConfiguration builds the
 * TransactionMatchPointConfig, with readDiscoveryConfig supplying discovery, and
 * EntryPointConfiguration carries the result together with the delegate's service endpoint lists.
 * The last data gatherer configuration received is kept for getDataGathererConfiguration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the controller's transaction match point configuration (the XML under the configuration
 * answer's "transaction-match-point-configurations" key) to the entry point delegates. Each
 * delegate reads the child of the root named by its entry point tag ("servlet-entry-points",
 * "native-web-entry-points", ...):
 * <pre>
 * &lt;transaction-match-point-configurations&gt;
 *   &lt;servlet-entry-points&gt;
 *     &lt;enabled&gt;true&lt;/enabled&gt;
 *     &lt;discovery-config&gt;
 *       &lt;enabled&gt;true&lt;/enabled&gt;
 *       &lt;naming-scheme&gt;uri&lt;/naming-scheme&gt;
 *       &lt;properties&gt;&lt;property name="segment-length" value="2"/&gt;&lt;/properties&gt;
 *       &lt;exclude-rule&gt;&lt;name&gt;...&lt;/name&gt;&lt;servlet-rule&gt;...&lt;/servlet-rule&gt;&lt;/exclude-rule&gt;
 *     &lt;/discovery-config&gt;
 *     &lt;custom-match-point-definition&gt;
 *       &lt;business-transaction-name&gt;Checkout&lt;/business-transaction-name&gt;
 *       &lt;servlet-rule&gt;...&lt;/servlet-rule&gt;
 *     &lt;/custom-match-point-definition&gt;
 *   &lt;/servlet-entry-points&gt;
 * &lt;/transaction-match-point-configurations&gt;
 * </pre>
 * The rules inside are read by the delegate's own match rule parser. Before any configuration
 * arrives every delegate gets the defaults: detection and discovery enabled, named by its naming
 * scheme parser's default scheme, no custom rules.
 */
public class TransactionConfigChannel implements IServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionConfigChannel");

    /**
     * Name under which configure registers this listener with the config manager.
     */
    public static final String LISTENER_NAME = "transaction-monitoring-service";
    /**
     * Child tag of an entry point element that holds its discovery settings; NAMING_SCHEME is the
     * child of that element holding the scheme type.
     */
    public static final String DISCOVERY_CONFIG = "discovery-config";
    public static final String NAMING_SCHEME = "naming-scheme";
    /** The naming scheme type of a discovery configuration that names none. */
    public static final String DEFAULT_NAMING_SCHEME = "uri";

    /**
     * Null until configure runs, and serviceConfigChanged does nothing while it is null; volatile
     * so that serviceConfigChanged sees the map that configure stored.
     */
    private volatile Map<String, IEntryPointDelegate> entryPointDelegates;

    @javax.inject.Inject
    public TransactionConfigChannel() {
    }

    /**
     * Stays null until an answer carries data gatherer configurations; each such answer replaces
     * it with a new object, and an answer without them leaves the old one in place.
     */
    private volatile DataGathererConfiguration dataGathererConfiguration;

    public DataGathererConfiguration getDataGathererConfiguration()
    {
        return dataGathererConfiguration;
    }

    /**
     * Gives every delegate the default configuration and follows the controller's configuration
     * from now on.
     */
    public void configure(Map<String, IEntryPointDelegate> delegates, IConfigManager configManager)
    {
        // Stored before the delegates are configured, so a change that arrives afterwards finds
        // them.
        entryPointDelegates = delegates;
        for (IEntryPointDelegate delegate : delegates.values())
        {
            // A delegate that throws is logged and skipped; the remaining delegates still get
            // their defaults.
            try
            {
                delegate.configure(readEntryPointConfiguration(delegate, null));
            }
            catch (RuntimeException e)
            {
                logger.error("Could not configure entry point delegate " + delegate, e);
            }
        }
        // Without a config manager the delegates keep the defaults, because no change notification
        // will reach this listener.
        if (configManager != null)
        {
            configManager.registerConfigDataChangeListener(LISTENER_NAME, this);
        }
    }

    /**
     * Nothing is added to outgoing configuration requests.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
    }

    /**
     * Takes the answer's data gatherers, when it holds them, and reconfigures each delegate whose
     * element the answer's configuration XML holds.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        DataGathererConfigs gathererConfigs = serviceConfigData.getDataGathererConfigurations();
        if (gathererConfigs != null)
        {
            // A fresh object is filled and only then assigned, so readers of the volatile field
            // never see it half set.
            DataGathererConfiguration configuration = new DataGathererConfiguration();
            configuration.setDataGathererConfigs(gathererConfigs.getDataGathererConfigs());
            dataGathererConfiguration = configuration;
        }
        // The data gatherers above are taken even when this XML is missing or blank, or arrives
        // before configure has stored any delegates.
        String xml = serviceConfigData.getMatchPointConfigurations();
        // Read once into a local, so the whole loop works on one map.
        Map<String, IEntryPointDelegate> delegates = entryPointDelegates;
        if (xml == null || xml.trim().isEmpty() || delegates == null)
        {
            return;
        }
        Element root;
        try
        {
            // A parse failure is logged and leaves every delegate on its previous configuration.
            root = XMLParseUtility.getXmlDocumentFromString(xml).getDocumentElement();
        }
        catch (Exception e)
        {
            logger.error("Unreadable transaction match point configuration", e);
            return;
        }
        for (IEntryPointDelegate delegate : delegates.values())
        {
            // Only AEntryPointDelegate subclasses name their element tag, so other delegates keep
            // what configure gave them.
            if (!(delegate instanceof AEntryPointDelegate))
            {
                continue;
            }
            AEntryPointDelegate entryPoint = (AEntryPointDelegate) delegate;
            Element element = MatchRuleXMLHelper.child(root, entryPoint.getConfigurationTagName());
            // A delegate whose element is absent from this answer keeps its current configuration
            // rather than falling back to the defaults.
            if (element == null)
            {
                continue;
            }
            // Failures are caught per delegate, so one bad element does not stop the rest from
            // being reconfigured.
            try
            {
                delegate.reconfigure(readEntryPointConfiguration(delegate, element));
                logger.info("Transaction configuration of " + delegate.getEntryPointTypeString() + " changed: " + delegate.getTransactionConfig());
            }
            catch (Exception e)
            {
                logger.error("Could not reconfigure entry point delegate " + delegate, e);
            }
        }
    }

    /**
     * The delegate's configuration from its element of the configuration XML; the defaults for a
     * null element.
     */
    public static IEntryPointConfiguration readEntryPointConfiguration(IEntryPointDelegate delegate, Element element)
    {
        String type = delegate.getEntryPointTypeString();
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEntryPointTypeString(type);
        // With no element (the defaults) detection is enabled; otherwise the element's enabled
        // flag decides.
        config.setEnabled(element == null || AMatchRuleParser.parseEnabledFlag(element));
        // Delegates that are not AEntryPointDelegate have no rule parser, so they get no custom
        // definitions and no exclude rules.
        IMatchPointRuleParser ruleParser = delegate instanceof AEntryPointDelegate ? ((AEntryPointDelegate) delegate).getConfigurationRuleParser() : null;

        Element discovery = element == null ? null : MatchRuleXMLHelper.child(element, DISCOVERY_CONFIG);
        // Discovery is filled in for the defaults, or when the element has a discovery-config
        // child; an element without that child leaves discovery as the new
        // TransactionMatchPointConfig has it.
        if (element == null || discovery != null)
        {
            config.setDiscoveryConfig(readDiscoveryConfig(delegate, type, discovery, ruleParser));
        }
        if (element != null && ruleParser != null)
        {
            // Each custom-match-point-definition needs a child named by the parser's rule tag (for
            // example servlet-rule); a definition without one is skipped without any log.
            for (Element definition : MatchRuleXMLHelper.children(element, TagNames.CUSTOM_MATCH_POINT_DEFINITION))
            {
                Element rule = MatchRuleXMLHelper.child(definition, ruleParser.getMatchRuleTagName());
                if (rule != null)
                {
                    // In the example above this makes a definition for the business transaction
                    // Checkout, with the rule the delegate's parser built from its servlet-rule.
                    CustomMatchPointDefinition custom = new CustomMatchPointDefinition(
                            MatchRuleXMLHelper.childText(definition, TagNames.BUSINESS_TRANSACTION_NAME), ruleParser.parse(rule));
                    custom.setName(MatchRuleXMLHelper.childText(definition, TagNames.NAME));
                    custom.setEntryPointTypeString(type);
                    config.addCustomMatchPointDefinition(custom);
                }
            }
        }
        // The service endpoint lists come from the delegate, not from the XML; a delegate without
        // a service endpoint config yields null for both lists.
        return new EntryPointConfiguration(type, config, delegate.getServiceEndPointConfig() == null ? null
                : delegate.getServiceEndPointConfig().getServiceEndpointDefinitions(),
                delegate.getServiceEndPointConfig() == null ? null : delegate.getServiceEndPointConfig().getServiceEndpointMatchConfigs());
    }

    /**
     * The discovery configuration: the naming scheme object from the delegate's parser, the
     * scheme's properties (never null) and the naming config discovered BTs are registered with.
     */
    private static MatchPointDiscoveryConfig readDiscoveryConfig(IEntryPointDelegate delegate, String type, Element discovery,
                                                                 IMatchPointRuleParser ruleParser)
    {
        String schemeType = discovery == null ? null : MatchRuleXMLHelper.childText(discovery, NAMING_SCHEME);
        // A missing or empty naming-scheme falls back to uri; an empty naming-scheme element gives
        // schemeType "uri" just as a missing one does.
        if (schemeType == null || schemeType.isEmpty())
        {
            schemeType = DEFAULT_NAMING_SCHEME;
        }
        NameValuePair[] properties = discovery == null ? null : MatchRuleXMLHelper.parseProperties(discovery);
        // From here on properties is never null: one pair for the example's segment-length
        // property, an empty array when there is no discovery element.
        if (properties == null)
        {
            properties = new NameValuePair[0];
        }
        List<ExcludeRule> excludes = new ArrayList<ExcludeRule>();
        if (discovery != null && ruleParser != null)
        {
            // Exclude rules are read like custom definitions: each exclude-rule needs the parser's
            // rule tag child or it is dropped.
            for (Element exclude : MatchRuleXMLHelper.children(discovery, TagNames.EXCLUDE_RULE))
            {
                Element rule = MatchRuleXMLHelper.child(exclude, ruleParser.getMatchRuleTagName());
                if (rule != null)
                {
                    ExcludeRule excludeRule = new ExcludeRule();
                    excludeRule.setName(MatchRuleXMLHelper.childText(exclude, TagNames.NAME));
                    excludeRule.setEntryPointTypeString(type);
                    excludeRule.setMatchPointRule(ruleParser.parse(rule));
                    excludes.add(excludeRule);
                }
            }
        }
        ExcludeRule[] excludeArray = excludes.toArray(new ExcludeRule[excludes.size()]);
        INamingSchemeParser namingSchemeParser = delegate.getNamingSchemeParser();
        // Discovery is enabled when there is no discovery element, otherwise by its enabled flag;
        // without a naming scheme parser the scheme object passed is null.
        MatchPointDiscoveryConfig config = new AgentMatchPointDiscoveryConfig(
                discovery == null || AMatchRuleParser.parseEnabledFlag(discovery),
                namingSchemeParser == null ? null : namingSchemeParser.parseNamingScheme(schemeType), excludeArray, logger);
        config.setNamingSchemeType(schemeType);
        // The same properties are stored both as the pair array and, through
        // NameValuePair.convertNameValuePairsToMap, as a map.
        config.setProperties(properties);
        config.setNamingSchemeProperties(NameValuePair.convertNameValuePairsToMap(properties));
        // The naming config copies the scheme type, enabled flag, properties and excludes from the
        // discovery config just built, so the two agree when it is returned.
        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig(schemeType);
        namingConfig.setEnabled(config.isEnabled());
        namingConfig.setProperties(properties);
        namingConfig.setExcludes(config.getExcludes());
        config.setNamingConfig(namingConfig);
        return config;
    }

    /**
     * One entry point type's configuration as read from the configuration XML.
     */
    static final class EntryPointConfiguration implements IEntryPointConfiguration
    {
        /**
         * Fields are set once in the constructor; the two service endpoint lists may be null,
         * because readEntryPointConfiguration passes null when the delegate has no service
         * endpoint config.
         */
        private final String entryPointType;
        private final TransactionMatchPointConfig transactionMatchPointConfig;
        private final List<ServiceEndpointDefinition> serviceEndpointDefinitions;
        private final List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs;

        EntryPointConfiguration(String entryPointType, TransactionMatchPointConfig transactionMatchPointConfig,
                                List<ServiceEndpointDefinition> serviceEndpointDefinitions,
                                List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs)
        {
            this.entryPointType = entryPointType;
            this.transactionMatchPointConfig = transactionMatchPointConfig;
            this.serviceEndpointDefinitions = serviceEndpointDefinitions;
            this.serviceEndpointMatchConfigs = serviceEndpointMatchConfigs;
        }

        public String getEntryPointTypeString()
        {
            return entryPointType;
        }

        public TransactionMatchPointConfig getTransactionMatchPointConfig()
        {
            return transactionMatchPointConfig;
        }

        /**
         * Returns the list given at construction, which may be null.
         */
        public List<ServiceEndpointDefinition> getServiceEndpointDefinitions()
        {
            return serviceEndpointDefinitions;
        }

        public List<ServiceEndpointMatchConfig> getServiceEndpointMatchConfigs()
        {
            return serviceEndpointMatchConfigs;
        }
    }
}
