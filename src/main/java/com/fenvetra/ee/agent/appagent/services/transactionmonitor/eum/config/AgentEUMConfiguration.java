/*
 * Holds the agent's end-user-monitoring injection settings, mostly in static fields behind one
 * shared instance, and fills them from two sources: service and node properties, and application
 * configuration pushed by the controller. init must run first because it registers the listeners
 * and stores the EUMRuleApplier, which the change handlers then call to switch OOTB, manual,
 * parsing, attribute-injection and response-marker rules. Injection is enabled only when both a
 * controller flag and a node-property flag are true, and the result is recomputed whenever either
 * one changes. At request time, callers use checkRules and excludeByBTInjectionRules, which match
 * the stored servlet include and exclude rule arrays against the current request, and
 * getInjectedJS, whose script is rebuilt after each change once an app key is known.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchTypeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.InjectionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.version.AgentVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@NodePropertyListener(id = "AgentEUMConfiguration")
public class AgentEUMConfiguration implements IServicePropertyListener, IServiceConfigListener
{
    //Singleton holder of the EUM service properties and controller EUM configuration
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMConfig");
    /**
     * Created eagerly. init registers this object for service properties and data changes but
     * registers `this` for node properties, so the per-instance flags reach getInstance callers
     * only when init is called on this same object.
     */
    private static final AgentEUMConfiguration instance = new AgentEUMConfiguration();

    public static AgentEUMConfiguration getInstance()
    {
        return instance;
    }
    
    // set debug flag only if there is a system property indicating this debugging is on
    public static boolean debug = SystemUtils.getProperty("appdynamics.eum.debug")!=null;
    
    //Enable flag as received from the controller configuration
    private static boolean enabledByConfig = false;
    /**
     * Serves as the starting value and as the fallback passed to safeParseBoolean for enable-eum,
     * so the node side stays enabled unless the property parses to false.
     */
    private static final boolean ENABLED_BY_NODE_PROPERTY_DEFAULT = true;
    private static boolean enabledByNodeProperty = ENABLED_BY_NODE_PROPERTY_DEFAULT;
    // Enable flag for EUM JS injection. The EUM injection is enabled only if both booleans are true
    private static boolean enabled = false;
    //b/t correlation and cookie injection enabled
    private static boolean btHeaderInjectionEnabled = false;
    //b/t correlation/cookie for newer agents
    private static boolean btHeaderInjectionForSafeAgentEnabled = false;
    //Global account cookie consent flag
    private static volatile boolean cookieConsentRequired = false;
    
    /**
     * Not enough on its own: isCookieEnabled also needs one of the two BT header injection flags
     * that come from the controller push.
     */
    private static volatile boolean enableCookie = true;
    
    /** whether to enable user agent filtering */
    private static volatile boolean enableUserAgentFiltering = true;
    /** whether to always add eum metadata to the response header for XHR */
    private static volatile boolean addXHRHeaders = false;
    /** user agent white list */
    private final static String[] userAgentWhiteListDefault = new String[]{
            "Mozilla",
            "Opera",
            "WebKit",
            "Nokia",
    };
    /**
     * Always replaced as a whole list, never mutated in place, so a reader of the volatile field
     * sees either the old list or the new one.
     */
    private static volatile List<String> userAgentWhiteList = CollectionHelper.asList(userAgentWhiteListDefault);
    
    // timestamp of configuration as received from the controller
    private static long configTimeStamp;

    //These fields reference the other AGENT dynamic config
    private static String injectedJSTemplate;
    /**
     * setupHtmlScriptPrefix builds the injected script only while this is non-null.
     */
    private static String appKey;
    private static String beaconHostName;
    private static String adrumExtensionUrlTemplate;
    private static String geoResolverHostName;
    /**
     * Kept as the raw property text; it is not parsed to a boolean here.
     */
    private static String eumSendImageBeacon = "false";
    private static String globalAccountName;
    
    /**
     * Stays null until setupHtmlScriptPrefix runs with an app key set; getInjectedJS logs an error
     * and returns null before then.
     */
    private static String injectedJS;
       
    /**
     * Null until init runs; the property handler, the config handler and enableEumBtDuration all
     * call into it.
     */
    private static EUMRuleApplier eumRuleApplier;
    
    //These fields reference the other EUM dynamic config
    private static ServletMatchRule[] excludeRules;
    /**
     * Each rule array is null when the controller sent none or an empty array, because
     * serviceConfigChanged turns empty arrays into null; the matching code therefore tests only
     * for null.
     */
    private static ServletMatchRule[] includeRules;
    
    private static ServletMatchRule[] btExcludeRules;
    private static ServletMatchRule[] btIncludeRules;
    
    /**
     * Shared by the three rule-matching loops in checkRules and requestExcludedByBTInjectionRules.
     */
    public static final ServletMatcher SERVLET_MATCHER = new ServletMatcher(null);

    /* Automatic injection flag */
    private static volatile boolean automatic = false;
    
    // framework name to attribute injection payload mapping
    private static EUMAttributeInjectionConfig attributeInjectionSet = new EUMAttributeInjectionConfig();

    //Http response cookie mgmt
    private static final int DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE = 15; 
    /**
     * Set from eum-max-cookie-limit-per-response, falling back to 15 when the value cannot be
     * parsed as an integer.
     */
    private int maxNumCookiesInResponse = DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE;

    // Async2 eum context lookup flag
    private static final boolean DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP = false; 
    private volatile boolean enableAsync2EumContextLookup = DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP;

    // enable new bt exclude logic in eum or not
    private static final boolean DEFAULT_ENABLE_NEW_BT_EXCLUDE_LOGIC = true;
    /**
     * Decides excludeByBTInjectionRules when no servlet request is present: true excludes such
     * requests from cookie and header injection.
     */
    private volatile boolean enableNewBtExcludeLogic = DEFAULT_ENABLE_NEW_BT_EXCLUDE_LOGIC;

    // Frontend Response Duration Enabled
    private static final boolean DEFAULT_ENABLE_EUM_BT_DURATION = false;

    /**
     * A single tracker that every caller of getInjectionTracker receives.
     */
    private static InjectionTracker injectionTracker = new InjectionTracker();

    /**
     * Gets the eum.js javascript version from the agent version.
     */
    String getAgentVersion()
    {
        // Used only when the system property below is absent, so the system property overrides the
        // agent's own version.
        AgentVersion aVersion = new AgentVersion(AgentProperties.getInstance().getVersion());
        // Example: with appdynamics.eum.js.version unset, the result is the string form of the
        // agent's AgentVersion.
        return SystemUtils.getProperty("appdynamics.eum.js.version", aVersion.toString());
    }

    /**
     * Must run before any property or configuration change arrives, because those handlers call
     * eumRuleApplier and this method is the only place it is assigned.
     */
    public void init(IConfigManager configManager, EUMRuleApplier ruleApplier)
    {        
        // Each name here has its own branch in servicePropertyChanged; other property names that
        // reach that method go to the rule applier.
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                new String[]{"enable-eum",
                        "enable-eum-debug",
                        "enable-eum-cookie",
                        "cookie-consent-required",
                        "enable-eum-user-agent-filtering",
                        "eum-user-agent-whitelist",
                        "eum-app-key",
                        "eum-beacon-url",
                        "eum-async-js-url",
                        "eum-geo-resolver-url",
                        "eum-send-image-beacon",
                        "always-add-eum-metadata-in-http-headers",
                        "eum-max-cookie-limit-per-response"
                }, instance);

        //Data change listener for rule/pattern/exclude changes, done via controller pushes
        configManager.registerConfigDataChangeListener(ReflectionUtilityCommon.getName(AgentEUMConfiguration.class),
                instance);
        
        // listener for the node properties declared with @NodeProperty
        configManager.registerConfigPropertyChangeListener(this);

        eumRuleApplier = ruleApplier;
    }
    
    public String getInjectedJS()
    {
        // Only logs; null is still returned to the caller.
        if(injectedJS == null){
            logger.error("Injected JS requested before it was configured.");
        }
        return injectedJS;
    }
    
    /** returns the configured value of the EUM JS injection enabled flag */
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isCookieEnabled()
    {
        // Example: with enableCookie true, btHeaderInjectionEnabled false and
        // btHeaderInjectionForSafeAgentEnabled true, the result is true; with enableCookie false,
        // it is false whatever the other two flags hold.
        return enableCookie && (btHeaderInjectionEnabled || btHeaderInjectionForSafeAgentEnabled);
    }

    /** @return {@link #cookieConsentRequired} */
    public boolean isCookieConsentRequired()
    {
        return cookieConsentRequired;
    }

    /**
     * Sets the new value of {@link #cookieConsentRequired}
     */
    public void setCookieConsentRequired(boolean cookieConsentRequired)
    {
        // Three writers share this field (this setter, the cookie-consent-required property and
        // each controller push), and whichever runs last wins.
        AgentEUMConfiguration.cookieConsentRequired = cookieConsentRequired;
    }
    
    /**
     * Returns whether user agent filtering is enabled.
     */
    public boolean isUserAgentFilteringEnabled()
    {
        return enableUserAgentFiltering;
    }
    
    /**
     * Returns the user agent white list. Never empty
     */
    public List<String> getUserAgentWhiteList()
    {
        return userAgentWhiteList;
    }

    /**
     * Returns true if to always add XHR headers
     */
    public boolean alwaysAddXHRHeaders()
    {
        return addXHRHeaders;
    }

    private void recomputeEnablement()
    {
        // Example: enabledByConfig true and enabledByNodeProperty false give false, so isEnabled
        // reports disabled and serviceConfigChanged clears manual and parsing rules.
        boolean value = enabledByConfig && enabledByNodeProperty;
        if (enabled != value)
        {
            enabled = value;
        }
        // Logs on every call, even when the value did not change.
        logger.info("EUM Enabled: " + enabled);
        logger.debugParams("enabledByConfig = {}, enabledByNodeProperty = {}", new Object[]{enabledByConfig, enabledByNodeProperty});
    }

    private void setEnabledByConfig(boolean enabled)
    {
        enabledByConfig = enabled;
        recomputeEnablement();
    }

    private void setEnabledByNodeProperty(boolean enabled)
    {
        enabledByNodeProperty = enabled;
        recomputeEnablement();
    }

    private void setBTHeaderInjectionEnabled(boolean enabled)
    {
        logger.info("Older agents BT correlation Enabled: " + enabled);
        btHeaderInjectionEnabled = enabled;
    }

    private void setBtHeaderInjectionForSafeAgentEnabled(boolean enabled)
    {
        logger.info("Newer agents BT correlation Enabled: " + enabled);
        btHeaderInjectionForSafeAgentEnabled = enabled;
    }

    private void setCookieConsentRequiredEnabled(boolean appEnabled, boolean accountEnabled) 
    {
        logger.info("Cookie Consent Required: app_level=" + appEnabled + ", account_level=" + accountEnabled);
        // Consent is required if either the application or the account asks for it; both must be
        // false to turn it off.
        cookieConsentRequired = (appEnabled || accountEnabled);
    }

    private void setUserAgentWhiteList(String[] values)
    {
        // Null and zero-length input both restore the default list. A value such as
        // "Mozilla,Chrome" replaces the defaults entirely and is not merged with them, leaving
        // exactly those two entries.
        if (values == null || values.length <= 0)
        {
            // An empty white list reverts to the default white list
            userAgentWhiteList = CollectionHelper.asList(userAgentWhiteListDefault);
            logger.info("EUM user agent white list is set to empty. Revert back to default: " + ArrayUtils.arrayFriendlyToString(userAgentWhiteListDefault));
        }
        else
        {
            userAgentWhiteList = CollectionHelper.asList(values);
            logger.info("EUM user agent whitelist: " + ArrayUtils.arrayFriendlyToString(values));
        }
    }

    /** set the EUM JS injection template */
    private void setInjectedJSTemplate(String value)
    {
        // Same pattern as the setters below: when eqOrNull reports a match, the field is left
        // unchanged and nothing is logged.
        if(StringOperations.eqOrNull(value, injectedJSTemplate))
        {
            return;
        }
        injectedJSTemplate = value;
        // Only the first 80 characters are logged. A 200-character template logs 80 characters
        // followed by "...".
        logger.info("EUM injected JS code template: "+ value.substring(0,Math.min(value.length(), 80))+"...");
    }

    /** set EUM app key */
    private void setAppKey(String value)
    {
        if(StringOperations.eqOrNull(value, appKey))
        {
            return;
        }
        appKey = value;
        // The full key is written to the info log.
        logger.info("EUM cloud application key: " + value);
    }

    /** set the EUM beacon URL */
    private void setBeaconHostName(String value)
    {
        if(StringOperations.eqOrNull(value, beaconHostName))
        {
            return;
        }
        beaconHostName = value;        
        logger.info("EUM beacon URL: " + value);
    }

    /** set the EUM async JS file URL template */
    private void setAdrumExtensionUrlTemplate(String value)
    {
        if(StringOperations.eqOrNull(value, adrumExtensionUrlTemplate))
        {
            return;
        }
        adrumExtensionUrlTemplate = value;
        logger.info("EUM async JS file URL: " + value);
    }
    
    /** set the EUM geo resolver URL */
    private void setGeoResolverUrl(String value)
    {
        if(StringOperations.eqOrNull(value, geoResolverHostName))
        {
            return;
        }
        geoResolverHostName = value;
        logger.info("EUM geo resolver URL: " + value);
    }

    private void setGlobalAccountName(String value)
    {
        if (StringOperations.eqOrNull(value, globalAccountName))
        {
            return;
        }
        globalAccountName = value;
        logger.info("Global account name: " + value);
    }

    /** returns the configured status of the EUM automatic JS injection flag */
    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * Set the automatic injection flag if it changed.
     */
    private void setAutomatic(boolean value)
    {
       // Only stores the flag; serviceConfigChanged reads it right after this in updateOOTBRules.
       if (automatic == value)
       {
           return;
       }

       automatic = value;
       
    }
    
    /**
     * called to enable or disable OOTB rules based on whether the instrumentation should be automatic 
     * or manual
     */
    private void updateOOTBRules(EUMConfiguration configuration)
    {
        // Tests the controller's own enabled flag rather than the combined `enabled` field, so
        // enable-eum=false as a node property does not change this decision. It runs before the
        // manual and parsing rule updates in serviceConfigChanged.
        if (configuration.isEnabled() && automatic) 
        {
            logger.info("Enabling automatic parsing and injection");
            eumRuleApplier.enableOotbRules();
        }
        else 
        {
            logger.info("Disabling automatic parsing and injection");
            eumRuleApplier.disableAllRules();        
        }
    }

    public InjectionTracker getInjectionTracker()
    {
        return injectionTracker;
    }

    public long getConfigTimeStamp()
    {
        return configTimeStamp;
    }
    
    @Override
    public void servicePropertyChanged(final String serviceName, String propertyName, String newPropertyValue)
    {
        // Logs every incoming property and its value, including the app key.
        logger.info("Setting property [" + propertyName + "] to value [" + newPropertyValue + "]");

        if (propertyName.equals("enable-eum"))
        {
            // Goes through setEnabledByNodeProperty so that the combined `enabled` flag is
            // recomputed.
            setEnabledByNodeProperty(StringOperations.safeParseBoolean(newPropertyValue, ENABLED_BY_NODE_PROPERTY_DEFAULT));
        }
        else if (propertyName.equals("enable-eum-debug"))
        {
            debug = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (propertyName.equals("enable-eum-cookie"))
        {
            enableCookie = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("cookie-consent-required"))
        {
            // A later controller push overwrites this value through
            // setCookieConsentRequiredEnabled.
            cookieConsentRequired = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (propertyName.equals("enable-eum-user-agent-filtering"))
        {
            // only boolean value "false" is considered "false"
            enableUserAgentFiltering = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("eum-user-agent-whitelist"))
        {
            // The text is split on commas; an empty result makes setUserAgentWhiteList fall back
            // to the default list.
            setUserAgentWhiteList(StringOperations.parseCommaSeparatedStringToArray(newPropertyValue));
        }
        else if (propertyName.equals("eum-app-key"))
        {
            setAppKey(newPropertyValue);
        }
        else if (propertyName.equals("eum-beacon-url"))
        {
            setBeaconHostName(newPropertyValue);
        }
        else if (propertyName.equals("eum-async-js-url"))
        {
            setAdrumExtensionUrlTemplate(newPropertyValue);
        }
        else if (propertyName.equals("eum-geo-resolver-url"))
        {
            setGeoResolverUrl(newPropertyValue);
        }
        else if (propertyName.equals("eum-send-image-beacon"))
        {
            eumSendImageBeacon = newPropertyValue;
        }
        else if (propertyName.equals("always-add-eum-metadata-in-http-headers"))
        {
            addXHRHeaders = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (propertyName.equals("eum-max-cookie-limit-per-response"))
        {
            // Example: "20" sets the limit to 20, and "abc" falls back to 15.
            maxNumCookiesInResponse = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE);
        }
        else
        {
            // Any property name not matched above is forwarded with a null service name.
            eumRuleApplier.servicePropertyChanged(null, propertyName, newPropertyValue);
        }

        // Rebuilds the script after every property change, whichever branch ran, so a newly
        // arrived app key produces a script immediately.
        setupHtmlScriptPrefix();
    }

    private void setupHtmlScriptPrefix() {
        // With no app key yet, injectedJS keeps its old value, which is null before the first
        // successful build.
        if(appKey != null){
            // Passes the template stored by the last controller push; it is still null if no push
            // has arrived.
            injectedJS = AgentEUMJSGenerator.getInstance().generateInjectedHTMLInlineScript(injectedJSTemplate);
        }
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
        // A timestamp of -1 is sent when a full update is requested; otherwise the timestamp of
        // the last applied push is sent.
        if(appAgentConfigRequest.isFullConfigUpdateRequested())
        {
            appAgentConfigRequest.setApplicationConfigTimestamp(-1);
        }
        else
        {
            appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        ApplicationConfiguration configuration = serviceConfigData.getApplicationConfiguration();
        // Both early returns leave every previously applied setting in place.
        if(configuration == null)
        {// no configuration
            logger.debug("No EUM configuration received in config");
            return;
        }
        EUMConfiguration eumConfig = configuration.getEumConfiguration();
        if(eumConfig == null)
        {// no EUM configuration
            logger.warn("EUMConfig was null in ApplicationConfiguration");
            return;
        }

        // Runs first so that the isEnabled check further down already reflects this push.
        setEnabledByConfig(eumConfig.isEnabled());

        setInjectedJSTemplate(eumConfig.getInjectedJSTemplate());
        setAppKey(eumConfig.getEumCloudApplicationKey());
        setBeaconHostName(eumConfig.getEumBeaconUrl());
        setAdrumExtensionUrlTemplate(eumConfig.getEumJSUrl());
        setGeoResolverUrl(eumConfig.getExternalJSFetchURL());
        setGlobalAccountName(eumConfig.getGlobalAccountName());
        setBTHeaderInjectionEnabled(eumConfig.isBtHeaderInjectionEnabled());
        setBtHeaderInjectionForSafeAgentEnabled(eumConfig.isBtHeaderInjectionForSafeAgentEnabled());
        setCookieConsentRequiredEnabled(eumConfig.isCookieConsentRequired(), eumConfig.isAccountCookieConsentRequired());

        // Runs after all setters so the script is built from this push's template and key.
        setupHtmlScriptPrefix();

        // setAutomatic must precede updateOOTBRules, which reads the static flag rather than this
        // local.
        boolean isAutomatic = eumConfig.isAutomatic();

        // Set the flag
        setAutomatic(isAutomatic);

       //Set rules
        updateOOTBRules(eumConfig);

        // Manual rules are activated only if the feature is enabled
        if(isEnabled()){
            logger.info("Enabling manual injection rules");
            eumRuleApplier.updateManualRules(eumConfig.getInjectionRules());
            eumRuleApplier.updateParsingRules(eumConfig.getParsingRules());
        }
        else {
            logger.info("Disabling manual injection rules");
            eumRuleApplier.updateManualRules(null);
            eumRuleApplier.updateParsingRules(null);
        }

        // Assigns a static field through `this`. The stored value is what
        // updateAppAgentConfigurationRequest reports on the next non-full request.
        this.configTimeStamp = configuration.getLastModificationTimestamp();

        // Example: an empty include array is stored as null, so checkRules treats it as no include
        // rules.
        if(eumConfig.getIncludeRules() != null && eumConfig.getIncludeRules().length > 0){
            includeRules = eumConfig.getIncludeRules();
        }
        else{
            includeRules = null;
        }
        logger.info("EUM include rules: " + CollectionHelper.arrayToString(includeRules));

        if(eumConfig.getExcludeRules() != null && eumConfig.getExcludeRules().length > 0){
            excludeRules = eumConfig.getExcludeRules();
        }
        else{
            excludeRules = null;
        }
        logger.info("EUM exclude rules: " + CollectionHelper.arrayToString(excludeRules));
        
        if(eumConfig.getBtIncludeRules() != null && eumConfig.getBtIncludeRules().length > 0){
            btIncludeRules = eumConfig.getBtIncludeRules();
        }
        else{
            btIncludeRules = null;
        }
        logger.info("EUM bt include rules: " + CollectionHelper.arrayToString(btIncludeRules));

        if(eumConfig.getBtExcludeRules() != null && eumConfig.getBtExcludeRules().length > 0){
            btExcludeRules = eumConfig.getBtExcludeRules();
        }
        else{
            btExcludeRules = null;
        }
        logger.info("EUM bt exclude rules: " + CollectionHelper.arrayToString(btExcludeRules));

        
        // The controller's framework list is split on commas before it is normalised.
        updateAttributeInjectionFrameworkNames(StringOperations.parseSeparatedStringToArray(eumConfig.getFrameworksToEnableAttributeInjection(), ","));

    }

    private void updateAttributeInjectionFrameworkNames(String[] frameworkNames)
    {      
        // A fresh set per push, so a framework absent from this push is dropped. Example:
        // "struts,Struts" yields the single entry "STRUTS".
        Set<String> localSet = new HashSet<String>();
        for (int i=0; i < frameworkNames.length; i++)
        {
            // For everything the compare internally we should use upper case to avoid case insensitive mismatch
            frameworkNames[i] = StringOperations.toUppercaseEnglishLocale(frameworkNames[i]);
            localSet.add(frameworkNames[i]);
        }
        // Parses into the same shared object that getAttributeInjectionConfig returns, then hands
        // it to the rule applier.
        attributeInjectionSet.parse(localSet);  
        
        eumRuleApplier.updateAttributeInjectionRules(attributeInjectionSet);
    }

    public EUMAttributeInjectionConfig getAttributeInjectionConfig()
    {
        return attributeInjectionSet;
    }

    /**
     * With a request present: any exclude match returns false, then any include match returns
     * true; if include rules exist and none match, the result is false, and with no include rules
     * it is true. Without a request, it returns true only when neither rule set exists. Example:
     * include=[A], exclude=null, request matching A gives true.
     */
    public boolean checkRules(ICurrentRequestContext crc)
    {  
        if (crc!=null && crc.getServletRequest() != null){
            ServletRequest servletRequest = crc.getServletRequest();
            if(excludeRules != null){
                for (ServletMatchRule excludeRule : excludeRules)
                {
                    // The first matching exclude rule ends the check, so include rules are not
                    // consulted for that request.
                    if(TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER.matchServlet(servletRequest, excludeRule, "DOESNOTMATTER"))){
                        if(logger.isDebugEnabled()){
                            logger.debug("exclude rule match, eum enable check false");
                        }
                        return false;
                    }
                }
                if(logger.isDebugEnabled()){
                    logger.debug("No exclude rule match, will check include rules");
                }
            }
            if(includeRules!= null){
                for (ServletMatchRule includeRule : includeRules)
                {
                    if(TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER.matchServlet(servletRequest, includeRule, "DOESNOTMATTER"))){
                        if(logger.isDebugEnabled()){
                            logger.debug("Include rule matches, eum enable check: true");
                        }
                        return true;
                    }
                }
                if(logger.isDebugEnabled()){
                    logger.debug("None of the include rules matched, eum enable check: false");
                }
                return false;
            }
            if(logger.isDebugEnabled()){
                logger.debug("No include rules, eum enable check: true");
            }
            return true;
        }
        else{
            //There is no servlet request, if there are no rules enable EUM
            if((includeRules != null && includeRules.length != 0) || (excludeRules!= null && excludeRules.length != 0)){
                // Any configured rule, include or exclude, disables EUM when there is no request
                // to match it against.
                if(logger.isDebugEnabled()){
                    logger.debug("No servlet request found, eum enable check false");
                }
                return false;
            }
            else{
                if(logger.isDebugEnabled()){
                    logger.debug("No servlet request found and no rules, enable eum");
                }
                return true;
            }
        }
    }

    /**
     * Returns true if the request is excluded from cookie/header injection by the BT injection rules.
     */
    public boolean excludeByBTInjectionRules(ICurrentRequestContext crc) {
        // Returns the reverse sense of checkRules: true means the request is excluded from cookie
        // and header injection.
        if (crc!=null && crc.getServletRequest() != null){
            ServletRequest servletRequest = crc.getServletRequest();
            return requestExcludedByBTInjectionRules(servletRequest);
        }
        else{
            //There is no servlet request, exclusion depends on the new bt exclude logic flag
            if(logger.isDebugEnabled()){
                if (isEnableNewBtExcludeLogic()) {
                    logger.debug("No servlet request found and no rules, excluding request for cookies/header injection");
                } else {
                    logger.debug("No servlet request found and no rules, not excluding request for cookies/header injection");
                }
            }
            // With no request, the BT rules are not consulted; the result is simply the
            // enable-new-bt-exclude-logic flag.
            return isEnableNewBtExcludeLogic();
        }
    }

    /**
     * Any exclude match returns true. If include rules exist, a match returns false and no match
     * returns true. With no include rules the result is false. Example: btInclude=[A], request
     * matching only B gives true.
     */
    private boolean requestExcludedByBTInjectionRules(ServletRequest servletRequest) {
        if(btExcludeRules != null){
            for (ServletMatchRule excludeRule : btExcludeRules)
            {
                if(TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER.matchServlet(servletRequest, excludeRule, "DOESNOTMATTER"))){
                    if(logger.isDebugEnabled()){
                        logger.debug("exclude rule match, eum enable check false");
                    }
                    return true;
                }
            }
            if(logger.isDebugEnabled()){
                logger.debug("No exclude rule match, will check include rules");
            }
        }
        if(btIncludeRules != null){
            for (ServletMatchRule includeRule : btIncludeRules)
            {
                if(TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER.matchServlet(servletRequest, includeRule, "DOESNOTMATTER"))){
                    if(logger.isDebugEnabled()){
                        logger.debug("Include rule matches, eum enable check: true");

                    }
                    return false;
                }
            }
            if(logger.isDebugEnabled()){
                logger.debug("None of the include rules matched, eum enable check: false");
            }

            return true;
        }
        if(logger.isDebugEnabled()){
            logger.debug("No include rules, by default, not exclude!");
        }
        return false;
    }

    /**
     * Static, unlike the other getters, so it can be read without the instance.
     */
    public static String getGlobalAccountName()
    {
        return globalAccountName;

    }

    /**
     * Returns the parsed value as given; no range is applied here, so zero or a negative number
     * passes through.
     */
    public int getMaxNumCookiesInResponse()
    {
        return maxNumCookiesInResponse;
    }

    /**
     * The default string is built from the constant, giving "false".
     */
    @NodeProperty(key = "enable-async2-eum-context-lookup", description = "Enable async2 eum context lookup in AEumContextInterceptor", defaultValue = "" + DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP)
    public void setEnableAsync2EumContextLookup(boolean enableAsync2EumContextLookup)
    {
        this.enableAsync2EumContextLookup = enableAsync2EumContextLookup;
    }

    /**
     * Returns the current value set through the node property, not the default constant.
     */
    public boolean isDefaultEnableAsync2EumContextLookup()
    {
        return enableAsync2EumContextLookup;
    }

    /**
     * The value set here is the one excludeByBTInjectionRules returns when there is no servlet
     * request.
     */
    @NodeProperty(key = "enable-new-bt-exclude-logic", description = "Enable new bt-exclude logic", defaultValue = "" + DEFAULT_ENABLE_NEW_BT_EXCLUDE_LOGIC)
    public void setEnableNewBtExcludeLogic(boolean enableNewBtExcludeLogic)
    {
        this.enableNewBtExcludeLogic = enableNewBtExcludeLogic;
    }

    public boolean isEnableNewBtExcludeLogic()
    {
        return enableNewBtExcludeLogic;
    }

    /**
     * No flag is stored; each call switches the response marker rules on the rule applier
     * directly, so init must already have run.
     */
    @NodeProperty(key = "enable-eum-bt-duration", description = "Enable/Disable EUMResponseMarkerInterceptor", defaultValue = "" + DEFAULT_ENABLE_EUM_BT_DURATION)
    public void enableEumBtDuration(boolean enableEumBtDuration)
    {
        if (enableEumBtDuration)
        {
            logger.info("Enabling EUM Response Marker rules");
            eumRuleApplier.enableResponseMarkerRules();
        }
        else
        {
            logger.info("Disabling EUM Response Marker rules");
            eumRuleApplier.disableResponseMarkerRules();
        }
    }
}
