/*
 * Names an incoming entry-point request in two separate ways: as a business transaction name and
 * as a service endpoint. For the name, getBTName first resolves custom match point definitions
 * through TransactionResolver and falls back to the global discovery naming scheme only when no
 * custom rule matched. For the endpoint, getServiceEndpoint tries exclude rules, then custom
 * definitions, then auto-discovery, and returns the first non-null result. Subclasses supply the
 * entry point type string used in log messages and the rule matcher that every matching step uses.
 * TransactionMonitoringService.checkBTexcludeRulesEarly is read before custom resolution and again
 * before discovery, so the discovery exclude check runs early when it is true and just before
 * discovery when it is false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.BTNameUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDefinitionResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointExcludeRuleResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public abstract class AApiEntryNaming
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AApiEntryNaming");
    /**
     * Monitor that supplies the current request context for discovery and is passed to every
     * resolver this class calls.
     */
    private final ITransactionMonitor txMonitor;

    public AApiEntryNaming(ITransactionMonitor txMonitor)
    {
        this.txMonitor = txMonitor;
    }

    /**
     * Returns "" rather than null for each no-name outcome: a null payload, a null resolved
     * transaction, or a result that StringOperations.isEmpty reports as empty. Either the
     * custom-match name or the discovered name is returned, never a mix of the two.
     */
    public String getBTName(IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate)
    {
        logger.debugParams("Trying to get a BT name for type [{}] in [{}]", new Object[]{getTransactionEntryPointType(), matchPointPayload});
        if (matchPointPayload == null)
        {
            return "";
        }
        // Transformation id 0 is passed, and the early-exclude flag is read here; with the flag
        // set, a payload matching a discovery exclude rule can't be named even by a custom rule.
        ResolvedTransaction resolvedTransaction = resolveTransactionFromCustomMatch(
                matchPointPayload,
                0,
                txMonitor,
                entryPointDelegate,
                TransactionMonitoringService.checkBTexcludeRulesEarly()
        );
        // The base resolver method returns null when early exclusion matched, and naming then
        // stops with no name.
        if (resolvedTransaction == null)
        {
            return "";
        }
        String matchingBTName = getMatchedNamesOrDiscoverTransaction(resolvedTransaction, matchPointPayload, entryPointDelegate);
        if (StringOperations.isEmpty(matchingBTName))
        {
            return "";
        }
        return matchingBTName;
    }

    /**
     * The order is deliberate: exclude rules are consulted before custom definitions, and custom
     * definitions before auto-discovery, so the first stage that yields an endpoint wins and later
     * stages never run.
     */
    public ServiceEndpoint getServiceEndpoint(IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate)
    {
        logger.debugParams("Trying to get SEP name for {}", new Object[]{matchPointPayload});
        if (matchPointPayload == null)
        {
            return null;
        }

        // Once the payload is non-null, entryPointDelegate is dereferenced without a check, so
        // callers must pass a non-null delegate.
        ServiceEndPointConfiguration sepConfiguration = entryPointDelegate.getServiceEndPointConfig();

        // A missing or disabled endpoint configuration yields null before any resolver is built.
        if ((null == sepConfiguration) || (!sepConfiguration.isEnabled()))
            return null;

        ServiceEndpoint sep;

        sep = findExcludedServiceEndpoint(sepConfiguration, matchPointPayload, getEntryPointRuleMatcher(), entryPointDelegate);

        if (sep != null)
        {
            return sep;
        }

        sep = findCustomMatchServiceEndpoint(sepConfiguration, matchPointPayload, getEntryPointRuleMatcher(), entryPointDelegate);

        if (sep != null)
        {
            return sep;
        }

        sep = findAutoDiscoveryServiceEndpoint(sepConfiguration, matchPointPayload, entryPointDelegate);

        return sep;
    }

    /**
     * A new resolver is created on each call, so no matching state carries over between requests;
     * the null argument and the -1 value are handed through as they stand.
     */
    public ServiceEndpoint findExcludedServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                       IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher,
                                                       IEntryPointDelegate entryPointDelegate)
    {
        ServiceEndpointExcludeRuleResolver serviceEndpointExcludeRuleResolver = new ServiceEndpointExcludeRuleResolver();
        int simplyResolveWithRuleName = -1;
        return serviceEndpointExcludeRuleResolver.resolveServiceEndpoint(
                sepConfiguration,
                matchPointPayload,
                ruleMatcher,
                entryPointDelegate,
                null,
                txMonitor,
                simplyResolveWithRuleName);
    }

    /**
     * Mirrors the exclude lookup with the definition resolver, taking the same null and -1
     * arguments and the rule matcher supplied by the subclass.
     */
    public ServiceEndpoint findCustomMatchServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                          IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher,
                                                          IEntryPointDelegate entryPointDelegate)
    {
        ServiceEndpointDefinitionResolver serviceEndpointDefinitionResolver = new ServiceEndpointDefinitionResolver();
        int simplyResolveWithRuleName = -1;
        return serviceEndpointDefinitionResolver.resolveServiceEndpoint(sepConfiguration, matchPointPayload, ruleMatcher,
                entryPointDelegate, null, txMonitor, simplyResolveWithRuleName);
    }


    /**
     * Runs only when the delegate reports auto-discovery as applicable, and returns the endpoint
     * from the first match config in list order that produces a name. A null config list would
     * throw in the for-each loop, so the configuration must supply a list.
     */
    public ServiceEndpoint findAutoDiscoveryServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                            IMatchPointPayload matchPointPayload,
                                                            IEntryPointDelegate entryPointDelegate)
    {
        if (!entryPointDelegate.isServiceEndpointAutoDiscoveryApplicable())
        {
            return null;
        }

        for(ServiceEndpointMatchConfig config : sepConfiguration.getServiceEndpointMatchConfigs())
        {
            ServiceEndpoint sep = getDiscoveredSEP(config, matchPointPayload, entryPointDelegate);
            if(sep != null)
            {
                return sep;
            }
        }
        return null;
    }

    /**
     * Skips configs that are disabled or have no discovery config. Otherwise it names the endpoint
     * with the config's own naming scheme and takes the endpoint type from the config's entry
     * point type string through EnumHelper.
     */
    private ServiceEndpoint getDiscoveredSEP(ServiceEndpointMatchConfig config,
                                             IMatchPointPayload matchPointPayload,
                                             IEntryPointDelegate entryPointDelegate)
    {
        if(!config.isEnabled() || config.getDiscoveryConfig() == null)
        {
            return null;
        }
        String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload, config.getDiscoveryConfig(), entryPointDelegate);
        logger.debugParams("Adding SEP discovered name - {}", new Object[] { discoveredName });
        if(StringOperations.isEmpty(discoveredName))
        {
            return null;
        }
        // Long names are cut to their first 99 characters; a 150-character name, for example,
        // becomes 99 characters, while a name of exactly 100 is kept as is.
        if (discoveredName.length() > 100)
        {
            discoveredName = discoveredName.substring(0, 99);
        }

        String sepEntryPointType = config.getEntryPointTypeString();
        ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
        return new ServiceEndpoint(discoveredName, sepType);
    }

    /**
     * Resolves the transaction from the configured custom match point definitions.
     * Returns null when early exclusion is requested and the payload matches a discovery exclude rule.
     */
    protected ResolvedTransaction resolveTransactionFromCustomMatch(IMatchPointPayload matchPointPayload, int transformationId,
                                                                    ITransactionMonitor transactionMonitor, IConfigHolder entryPointDelegate,
                                                                    boolean earlyExcludeFromCustom)
    {
        // With early exclusion, an excluded payload never reaches custom rule resolution, so it
        // can't be named by any custom definition either.
        if (earlyExcludeFromCustom)
        {
            if (isExcludedFromDiscovery(matchPointPayload, entryPointDelegate.getTransactionConfig()))
            {
                return null;
            }
        }
        // This path resolves business transactions, so both flags stay false. The enabled state of
        // the transaction config is handed to the resolver, which decides how to treat a disabled
        // config.
        boolean isTransient = false;
        boolean isServiceEndpoint = false;
        return
                TransactionResolver.resolveCustomTransaction(
                        entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(),
                        matchPointPayload,
                        getEntryPointRuleMatcher(),
                        transformationId,
                        transactionMonitor,
                        isTransient,
                        isServiceEndpoint,
                        entryPointDelegate.getTransactionConfig().isEnabled()
                );
    }

    /**
     * A null list of matching custom rules means nothing matched, which sends the request to
     * discovery; any non-null list, even an empty one, is read through getMatchedNames instead.
     */
    private String getMatchedNamesOrDiscoverTransaction(ResolvedTransaction resolvedTransaction, IMatchPointPayload matchPointPayload, IConfigHolder entryPointDelegate)
    {
        String matchingBTName;
        if (resolvedTransaction.getMatchingCustomRules() == null)
        {
            matchingBTName = discoverTransaction(matchPointPayload, entryPointDelegate);
        }
        else
        {
            matchingBTName = getMatchedNames(resolvedTransaction);
        }
        return matchingBTName;
    }

    /**
     * Returns null without discovering when the current request context is set up for
     * identification, or when discovery is disabled and only custom transactions are monitored.
     */
    private String discoverTransaction(IMatchPointPayload matchPointPayload, IConfigHolder entryPointDelegate)
    {
        ICurrentRequestContext crc = txMonitor.getCurrentRequestContext();

        if ((crc != null && crc.isSetupForIdentification()))
        {
            return null;
        }
        else
        {
            if (!isDiscoveryEnabled(entryPointDelegate))
            {
                // The trace call is guarded so the message string is only concatenated when trace
                // logging is on.
                if (logger.isTraceEnabled())
                {
                    logger.trace(getTransactionEntryPointType() + ": Only Custom Transactions are being monitored");
                }
                return null;
            }
            logger.trace("No Custom Transaction resolved, Getting name from enabled Global Naming Scheme");
            // The flag is read again here; when it is false, discoverTransactionName performs the
            // exclude check that custom resolution skipped.
            return discoverTransactionName(matchPointPayload, entryPointDelegate, TransactionMonitoringService.checkBTexcludeRulesEarly());
        }
    }

    /**
     * Picks the first non-null business transaction name among matching custom rules in list
     * order, then the first non-null entry of the matching names, else null. For example, rules
     * named null then "Checkout" give "Checkout" and the matching names are never read.
     */
    private String getMatchedNames(ResolvedTransaction resolvedTransaction)
    {
        String matchingBTName = null;
        for (CustomMatchPointDefinition def : resolvedTransaction.getMatchingCustomRules())
        {
            logger.debugParams(" Matched Custom Transaction Name [{}]", new Object[]{def.getBusinessTransactionName()});
            if (def.getBusinessTransactionName() != null)
            {
                matchingBTName = def.getBusinessTransactionName();
                return matchingBTName;
            }
        }
        // The matching names list may be absent even when custom rules matched, so it is checked
        // before the loop.
        if (resolvedTransaction.getMatchingNames() == null)
        {
            return null;
        }
        for (String defName : resolvedTransaction.getMatchingNames())
        {
            logger.debugParams(" Matched Custom Transaction Name [{}]", new Object[]{defName});
            if (defName != null)
            {
                matchingBTName = defName;
                return matchingBTName;
            }
        }
        return matchingBTName;
    }

    /**
     * Discovers the BT name from the global naming scheme, used when no custom match point is found.
     * <p/>
     * CAVEAT:  This should be performed after the Custom Match Point resolution.
     *
     * @return name representing the discovered name
     */
    protected String discoverTransactionName(IMatchPointPayload matchPointPayload, IConfigHolder configHolder, boolean earlyExcludeFromCustom)
    {
        // The exclude check is done here only when it wasn't already done before custom
        // resolution, so one request isn't checked against the same rules twice.
        if (!earlyExcludeFromCustom)
        {
            if (isExcludedFromDiscovery(matchPointPayload, configHolder.getTransactionConfig()))
            {
                return null;
            }
        }
        // The discovered name is passed through BTNameUtils.trimBusinessTransactionName before
        // being returned.
        if (isDiscoveryEnabled(configHolder))
        {
            String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload, configHolder);
            return BTNameUtils.trimBusinessTransactionName(discoveredName);
        }
        return null;
    }

    /**
     * Discovery counts as enabled only when a discovery config exists and reports itself enabled;
     * a missing config means disabled.
     */
    protected boolean isDiscoveryEnabled(IConfigHolder configHolder)
    {
        return (configHolder.getTransactionConfig().getDiscoveryConfig() != null &&
                configHolder.getTransactionConfig().getDiscoveryConfig().isEnabled());
    }

    /**
     * Uses the naming scheme object already held by the discovery config, which must be an
     * INamingScheme or the cast throws. Returns null when there is no discovery config or no
     * scheme.
     */
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder)
    {
        MatchPointDiscoveryConfig matchPointDiscoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
        if (matchPointDiscoveryConfig != null)
        {
            INamingScheme namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();
            if (namingScheme != null)
            {
                return namingScheme.getName(matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
            }
        }
        return null;
    }

    /**
     * Unlike the business transaction path, the scheme is parsed from its type on each call
     * through the delegate's parser, which must be non-null. A null scheme returns null; null
     * properties become an empty map, so the scheme always gets a map.
     */
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,  DiscoveryNamingConfig discoveryConfig,
                                                    IEntryPointDelegate entryPointDelegate)
    {

        INamingSchemeParser namingSchemeParser = entryPointDelegate.getNamingSchemeParser();
        INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(discoveryConfig.getNamingSchemeType());
        Map<String, String> namingSchemeProperties = null;
        if (namingScheme != null)
        {
            if (discoveryConfig.getProperties() != null)
            {
                namingSchemeProperties = NameValuePair.convertNameValuePairsToMap(discoveryConfig.getProperties());
            }
            if (namingSchemeProperties == null)
            {
                namingSchemeProperties = new HashMap<>();
            }
            return namingScheme.getName(matchPointPayload, namingSchemeProperties);
        }
        return null;
    }

    /**
     * Returns true at the first exclude rule whose match result
     * TransactionMatchTypeHelper.matchRule accepts. A missing discovery config or a missing
     * exclude list means nothing is excluded, so the result is false.
     */
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig)
    {
        // check to see if the Match Point matches an exclusion for Discovery Match
        if (matchPointConfig.getDiscoveryConfig() == null)
        {
            return false;
        }
        if (matchPointConfig.getDiscoveryConfig().getExcludes() == null)
        {
            return false;
        }
        for (ExcludeRule exclude : matchPointConfig.getDiscoveryConfig().getExcludes())
        {
            if (TransactionMatchTypeHelper.matchRule(
                    getEntryPointRuleMatcher().
                            matchPayLoad(
                                    matchPointPayload,
                                    exclude.getMatchPointRule(),
                                    exclude.getName(),
                                    true
                            )
            ))
            {
                logger.debugParams("Matched Global Exclude {}", new Object[]{exclude.getName()});
                return true;
            }
        }
        return false;
    }

    /**
     * Used only in log messages in this class.
     */
    protected abstract String getTransactionEntryPointType();

    /**
     * Called anew at each use: for custom resolution, for discovery exclude checks and for the
     * endpoint exclude and custom lookups.
     */
    protected abstract IMatchPointRuleMatcher getEntryPointRuleMatcher();
}
