/*
 * Carries EUM settings as a plain bean: a master enabled flag, web, mobile and IoT switches,
 * script and beacon URLs, target tier ids, servlet match rule sets, and free-form config strings.
 * Fields with FieldPosition 2 through 23 have fixed positions for GenProto generation, and fields
 * marked IgnoreProtoGen are left out of it. The web, mobile and IoT setters also raise the master
 * enabled flag, but clearing them never lowers it, so the order of calls decides the final enabled
 * value. getDefaultValue builds the starting instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

@GenProto
@UiCodeGen
@TSCodeGen(exclude = true)
public class EUMConfiguration extends APersistentObject
{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1;

    /**
     * This is the master switch. setMobileEnabled, setWebEnabled and setIotEnabled set it true
     * when passed true, and only setEnabled sets it back to false.
     */
    @FieldPosition(2)
    private boolean enabled;
    /**
     * Stored without any check. The setter's parameter is named for a custom template, but it
     * writes this field.
     */
    @FieldPosition(3)
    private String injectedJSTemplate;

    @FieldPosition(4)
    private String externalJSFetchURL;
    @FieldPosition(5)
    private String heartBeatURL;
    /**
     * automatic and manual are independent flags, and nothing in this class keeps them exclusive,
     * so both can be true at once.
     */
    @FieldPosition(6)
    private boolean automatic;
    @FieldPosition(7)
    private boolean manual;

    @FieldPosition(8)
    private String eumCloudApplicationKey;
    @FieldPosition(9)
    private String eumBeaconUrl;
    @FieldPosition(10)
    private String eumJSUrl;

    /**
     * Stored and returned by reference, so editing the returned array changes this configuration;
     * it is null until set.
     */
    @FieldPosition(11)
    private long[] targetTierIDs;

    /**
     * excludeRules and includeRules, and the bt-prefixed pair further down, are four separate rule
     * sets. Each set is replaced whole by its own varargs setter.
     */
    @FieldPosition(12)
    private ServletMatchRule[] excludeRules;
    @FieldPosition(13)
    private ServletMatchRule[] includeRules;
    @FieldPosition(14)
    private String frameworksToEnableAttributeInjection;

    @FieldPosition(15)
    private boolean mobileEnabled;

    @FieldPosition(16)
    private String globalAccountName;

    /**
     * Set independently of btHeaderInjectionForSafeAgentEnabled; no setter here links the two
     * flags.
     */
    @FieldPosition(17)
    private boolean btHeaderInjectionEnabled;

    @FieldPosition(18)
    private ServletMatchRule[] btExcludeRules;
    @FieldPosition(19)
    private ServletMatchRule[] btIncludeRules;

    @FieldPosition(20)
    private boolean iotEnabled;

    /**
     * A plain constructor leaves this false; getDefaultValue sets it to true.
     */
    @FieldPosition(21)
    private boolean btHeaderInjectionForSafeAgentEnabled;

    @FieldPosition(22)
    private boolean apiMonitoringEnabled;

    /**
     * This flag is separate from accountCookieConsentRequired below. getDefaultValue sets this one
     * true and leaves the account-level flag false.
     */
    @FieldPosition(23)
    private boolean cookieConsentRequired;

    /**
     * The fields from here on carry IgnoreProtoGen and no FieldPosition, so they are excluded from
     * generation and reach callers only through their accessors.
     */
    @IgnoreProtoGen
    private boolean webEnabled;

    @IgnoreProtoGen
    private EUMInjectionRule[] injectionRules;

    @IgnoreProtoGen
    private EUMParserRule[] parsingRules;

    @IgnoreProtoGen
    private String eumJSUrlHttps;

    @IgnoreProtoGen
    private String eumBeaconHttpsUrl;

    @IgnoreProtoGen
    private String externalJSFetchURLHttps;

    /**
     * Boxed, so null means no app was targeted, whereas the primitive fields default to 0 or
     * false.
     */
    @IgnoreProtoGen
    private Long targetedEUMAppId;

    /**
     * A plain int with no range check; a new instance holds 0.
     */
    @IgnoreProtoGen
    private int hostOption;

    @IgnoreProtoGen
    private boolean enableCrossDomainSessionCorrelation;

    @IgnoreProtoGen
    private boolean enableCustomConfig;

    /**
     * The text is kept whether or not enableCustomConfig is set; the flag and the string are
     * stored independently.
     */
    @IgnoreProtoGen
    private String eumCustomConfig;

    @IgnoreProtoGen
    private String eumAdvancedConfig;

    @IgnoreProtoGen
    private String eumWindowConfig;

    @IgnoreProtoGen
    private boolean accountCookieConsentRequired;

    @IgnoreProtoGen
    private String sessionReplayAgentConfig;

    /**
     * @return the enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    /**
     * @return the accountCookieConsentRequired
     */
    public boolean isAccountCookieConsentRequired() {
        return accountCookieConsentRequired;
    }

    public void setAccountCookieConsentRequired(boolean flag) {
        this.accountCookieConsentRequired = flag;
    }
    /**
     * @return the mobileEnabled
     */
    public boolean isMobileEnabled()
    {
        return mobileEnabled;
    }
    /**
     * @param mobileEnabled the mobileEnabled to set
     */
    public void setMobileEnabled(boolean mobileEnabled)
    {
        this.mobileEnabled = mobileEnabled;
        // Turning mobile on forces enabled on, and turning it off leaves enabled alone. For
        // example, setMobileEnabled(true) followed by setMobileEnabled(false) leaves mobile false
        // but enabled true.
        if (this.mobileEnabled == true)
        {
        	setEnabled(true);
        }
    }

    /**
     * @return the webEnabled
     */
    public boolean isWebEnabled()
    {
        return webEnabled;
    }
    /**
     * @param enabled the webEnabled to set
     */
    public void setWebEnabled(boolean enabled)
    {
        this.webEnabled = enabled;
        // Same rule as mobile. Passing true also sets enabled, and passing false does not clear
        // it, even when no other channel is on.
        if (this.webEnabled == true)
        {
        	setEnabled(true);
        }
    }

    public void setBtHeaderInjectionForSafeAgentEnabled(boolean transactionHeaderInjectionEnabled)
    {
        this.btHeaderInjectionForSafeAgentEnabled = transactionHeaderInjectionEnabled;
    }

    public boolean isIotEnabled() {
        return iotEnabled;
    }

    public void setIotEnabled(boolean iotEnabled) {
        this.iotEnabled = iotEnabled;
        // As with web and mobile, only the true case touches the master flag.
        if (this.iotEnabled) {
            setEnabled(true);
        }
    }

    /**
     * @return the globalAccountName
     */
    public String getGlobalAccountName() {
        return globalAccountName;
    }


    /**
     * @param globalAccountName the globalAccountName to set
     */
    public void setGlobalAccountName(String globalAccountName) {
        this.globalAccountName = globalAccountName;
    }
    /**
     * @return the injectedJSTemplate
     */
    public String getInjectedJSTemplate()
    {
        return injectedJSTemplate;
    }
    /**
     * @param customInjectedJSTemplate the customInjectedJSTemplate to set
     */
    public void setInjectedJSTemplate(String customInjectedJSTemplate)
    {
        this.injectedJSTemplate = customInjectedJSTemplate;
    }
    /**
     * @return the externalJSFetchURL
     */
    public String getExternalJSFetchURL()
    {
        return externalJSFetchURL;
    }
    /**
     * @param externalJSFetchURL the externalJSFetchURL to set
     */
    public void setExternalJSFetchURL(String externalJSFetchURL)
    {
        this.externalJSFetchURL = externalJSFetchURL;
    }
    
    /**
     * @return the Https externalJSFetchURL
     */
    public String getExternalJSFetchURLHttps()
    {
        return externalJSFetchURLHttps;
    }
    /**
     * @param externalJSFetchURLHttps the externalJSFetchURLHttps to set
     */
    public void setExternalJSFetchURLHttps(String externalJSFetchURLHttps)
    {
        this.externalJSFetchURLHttps = externalJSFetchURLHttps;
    }

    /**
     * @return the heartBeatURL
     */
    public String getHeartBeatURL()
    {
        return heartBeatURL;
    }
    /**
     * @param heartBeatURL the heartBeatURL to set
     */
    public void setHeartBeatURL(String heartBeatURL)
    {
        this.heartBeatURL = heartBeatURL;
    }
    /**
     * @return the automatic
     */
    public boolean isAutomatic()
    {
        return automatic;
    }
    /**
     * @param automatic the automatic to set
     */
    public void setAutomatic(boolean automatic)
    {
        this.automatic = automatic;
    }
    /**
     * @return the manual
     */
    public boolean isManual()
    {
        return manual;
    }
    /**
     * @param manual the manual to set
     */
    public void setManual(boolean manual)
    {
        this.manual = manual;
    }

    public boolean isCookieConsentRequired() {
        return cookieConsentRequired;
    }

    public void setCookieConsentRequired(boolean cookieConsentRequired) {
        this.cookieConsentRequired = cookieConsentRequired;
    }

    /**
     * @return the excludeRules
     */
    public ServletMatchRule[] getExcludeRules()
    {
        return excludeRules;
    }
    /**
     * @param excludeRules the excludeRules to set
     */
    public void setExcludeRules(ServletMatchRule...excludeRules)
    {
        // As a varargs setter, calling it with no arguments stores an empty array rather than
        // null, while passing a null array stores null. The other rule setters behave the same
        // way.
        this.excludeRules = excludeRules;
    }
    /**
     * @return the includeRules
     */
    public ServletMatchRule[] getIncludeRules()
    {
        return includeRules;
    }
    /**
     * @param includeRules the includeRules to set
     */
    public void setIncludeRules(ServletMatchRule ... includeRules)
    {
        this.includeRules = includeRules;
    }


    public ServletMatchRule[] getBtExcludeRules() {
        return btExcludeRules;
    }

    /**
     * The parameter names match the non-bt setters, but these two write the bt rule sets, which
     * are kept apart from excludeRules and includeRules.
     */
    public void setBtExcludeRules(ServletMatchRule ... excludeRules) {
        this.btExcludeRules = excludeRules;
    }

    public ServletMatchRule[] getBtIncludeRules() {
        return btIncludeRules;
    }

    public void setBtIncludeRules(ServletMatchRule ... includeRules) {
        this.btIncludeRules = includeRules;
    }
    /**
     * @return the injectionRules
     */
    public EUMInjectionRule[] getInjectionRules()
    {
        return injectionRules;
    }
    /**
     * @param injectionRules the injectionRules to set
     */
    public void setInjectionRules(EUMInjectionRule ... injectionRules)
    {
        this.injectionRules = injectionRules;
    }
    /**
     * @return the frameworksToEnableAttributeInjection
     */
	public String getFrameworksToEnableAttributeInjection() {
		return frameworksToEnableAttributeInjection;
	}
	
    /**
     * @param frameworksToEnableAttributeInjection the frameworksToEnableAttributeInjection to set
     */
	public void setFrameworksToEnableAttributeInjection(String frameworksToEnableAttributeInjection) {
		this.frameworksToEnableAttributeInjection = frameworksToEnableAttributeInjection;
	}

    /**
     * @return the parsingRules
     */
    public EUMParserRule[] getParsingRules()
    {
        return parsingRules;
    }

    /**
     * @param parsingRules the parsingRules to set
     */
    public void setParsingRules(EUMParserRule ... parsingRules)
    {
        this.parsingRules = parsingRules;
    }
    
    /**
     * The calls that pass false to mobile and web never change enabled, so the trailing
     * setEnabled(false) is what fixes the master flag; placing it last means no channel setter can
     * raise enabled afterwards. The result has enabled, mobile, web and IoT false,
     * btHeaderInjectionForSafeAgentEnabled and cookieConsentRequired true, and every other field
     * at its Java default of null, 0 or false.
     */
    public static EUMConfiguration getDefaultValue()
    {
    	EUMConfiguration dto = new EUMConfiguration();
    	dto.setMobileEnabled(false);
    	dto.setWebEnabled(false);
    	dto.setEnabled(false);
        dto.setBtHeaderInjectionForSafeAgentEnabled(true);
        dto.setCookieConsentRequired(true);
		return dto;
    	
    }

    /**
     * @return the eumCloudApplicationKey
     */
    public String getEumCloudApplicationKey()
    {
        return eumCloudApplicationKey;
    }

    /**
     * @param eumCloudApplicationKey the eumCloudApplicationKey to set
     */
    public void setEumCloudApplicationKey(String eumCloudApplicationKey)
    {
        this.eumCloudApplicationKey = eumCloudApplicationKey;
    }

    /**
     * This getter sits apart from its setter, which appears further up next to setWebEnabled.
     */
    public boolean isBtHeaderInjectionForSafeAgentEnabled() {
        return btHeaderInjectionForSafeAgentEnabled;
    }

    public String getEumBeaconUrl()
    {
        return eumBeaconUrl;
    }

    public void setEumBeaconUrl(String eumBeaconUrl)
    {
        this.eumBeaconUrl = eumBeaconUrl;
    }
    
    public String getEumBeaconHttpsUrl()
    {
        return eumBeaconHttpsUrl;
    }

    public void setEumBeaconHttpsUrl(String eumBeaconHttpsUrl)
    {
        this.eumBeaconHttpsUrl = eumBeaconHttpsUrl;
    }

    /**
     * @return the eumJSUrl
     */
    public String getEumJSUrl()
    {
        return eumJSUrl;
    }

    /**
     * @param eumJSUrl the eumJSUrl to set
     */
    public void setEumJSUrl(String eumJSUrl)
    {
        this.eumJSUrl = eumJSUrl;
    }
    
    public String getEumJSUrlHttps()
    {
        return eumJSUrlHttps;
    }

    public void setEumJSUrlHttps(String eumJSUrlHttps)
    {
        this.eumJSUrlHttps = eumJSUrlHttps;
    }

    /**
     * @return the targetTierIDs
     */
    public long[] getTargetTierIDs()
    {
        return targetTierIDs;
    }

    /**
     * @param targetTierIDs the targetTierIDs to set
     */
    public void setTargetTierIDs(long[] targetTierIDs)
    {
        // The array is stored as given with no copying or de-duplication, so repeated tier ids are
        // kept.
        this.targetTierIDs = targetTierIDs;
    }

    public void setTargetedEUMAppId(Long eumAppId) {
        this.targetedEUMAppId = eumAppId;
    }

    public Long getTargetedEUMAppId() {
        return targetedEUMAppId;
    }

    /**
     * Independent of the rule arrays; setting this flag does not fill btIncludeRules or
     * btExcludeRules.
     */
    public void setBtHeaderInjectionEnabled(boolean btHeaderInjectionEnabled) {
        this.btHeaderInjectionEnabled = btHeaderInjectionEnabled;
    }

    public boolean isBtHeaderInjectionEnabled() {
        return btHeaderInjectionEnabled;
    }

    public boolean isApiMonitoringEnabled() {
        return apiMonitoringEnabled;
    }

    public void setApiMonitoringEnabled(boolean apiMonitoringEnabled) {
        this.apiMonitoringEnabled = apiMonitoringEnabled;
    }

    public boolean isEnableCrossDomainSessionCorrelation() {
        return enableCrossDomainSessionCorrelation;
    }

    public void setEnableCrossDomainSessionCorrelation(boolean enableCDSC) {
        this.enableCrossDomainSessionCorrelation = enableCDSC;
    }

    public boolean isEnableCustomConfig() {
        return enableCustomConfig;
    }

    public void setEnableCustomConfig(boolean enableCustomConfig) {
        this.enableCustomConfig = enableCustomConfig;
    }

    public String getEumCustomConfig() {
        return eumCustomConfig;
    }

    public void setEumCustomConfig(String customConfig) {
        this.eumCustomConfig = customConfig;
    }

    public String getEumAdvancedConfig() {
        return eumAdvancedConfig;
    }

    public void setEumAdvancedConfig(String advancedConfig) {
        this.eumAdvancedConfig = advancedConfig;
    }

    public String getEumWindowConfig() {
        return eumWindowConfig;
    }

    public void setEumWindowConfig(String windowConfig) {
        this.eumWindowConfig = windowConfig;
    }

    public int getHostOption() {
        return hostOption;
    }

    public void setHostOption(int hostOption) {
        this.hostOption = hostOption;
    }

    public String getSessionReplayAgentConfig() {
        return sessionReplayAgentConfig;
    }

    /**
     * Kept as an opaque string; nothing in this class parses it or checks it against the other
     * config strings.
     */
    public void setSessionReplayAgentConfig(String sessionReplayAgentConfig) {
        this.sessionReplayAgentConfig = sessionReplayAgentConfig;
    }
}
