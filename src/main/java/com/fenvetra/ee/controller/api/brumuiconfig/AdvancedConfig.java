/*
 * Holds a set of advanced configuration settings as a mutable bean with no logic of its own: each
 * private field is reached only through a plain getter and setter. The settings come in groups
 * where a boolean switch sits beside the values it goes with, but no method here checks one
 * against another, so any rule such as ignoring a value while its switch is off has to be kept by
 * the code that reads the bean. Boolean fields start as false, and Integer, String and List fields
 * start as null, so a number that was never set reads as null rather than zero. Setters take any
 * value without range or null checks, and the three rule lists are kept by reference, not copied.
 */
package com.fenvetra.ee.controller.api.brumuiconfig;

import java.util.List;

public class AdvancedConfig {
    private boolean useRelativeUrl;
    private boolean useHTTPSByDefault;
    private boolean hideUrlQueryString;

    /**
     * Switch for the resource timing group; sampler, maxNum and bufSize are stored whatever this
     * flag holds.
     */
    private boolean enableConfigureResTiming;
    private String sampler;
    /**
     * Boxed so an unset value stays null; unboxing it into an int without a null check throws
     * NullPointerException.
     */
    private Integer maxNum;
    private Integer bufSize;
    private boolean clearResTimingOnBeaconSend;

    /**
     * Switch for the geo group; the city, region and country strings sit under their own second
     * switch, enableCityRegionCountry, and nothing here ties either switch to the strings.
     */
    private boolean enableConfigureGeo;
    private String localIP;
    private boolean enableCityRegionCountry;
    private String city;
    private String region;
    private String country;
    private boolean enableGeoResolverUrl;

    private boolean enableConfigureUrlLength;
    /**
     * All three URL length limits are nullable Integers, and a negative or zero value is accepted
     * as given.
     */
    private Integer maxResUrlSegmentLength;
    private Integer maxResUrlSegmentNumber;
    private Integer maxUrlLength;

    private boolean enableCoreWebVitals;
    private boolean enableSpeedIndex;

    private boolean captureTitle;
    /**
     * Kept apart from customPageTitle below; setting one title never changes the other.
     */
    private String customPageTitleV2;

    /**
     * Because the field itself is named setCustomPageName, its accessors become
     * isSetCustomPageName and setSetCustomPageName; setCustomPageName(String) belongs to the
     * customPageName field instead.
     */
    private boolean setCustomPageName;
    private String customPageTitle;
    private String customPageName;

    private boolean enableSpa2;
    private boolean clearResTimingSpa2;

    private boolean enableFilterVirtualPages;
    /**
     * Null until set, which is distinct from an empty list of rules.
     */
    private List<JSAgentVirtualPageRule> virtualPageExcludeRules;

    private boolean enableMonitorFetch;
    /**
     * The field carries the "is" prefix, so its accessors are isZoneOrAngular and
     * setZoneOrAngular, and bean introspection reports the property as zoneOrAngular rather than
     * by the field name.
     */
    private boolean isZoneOrAngular;

    private boolean setAjaxRequestLimit;
    /**
     * Both a numeric limit and the unlimited flag are stored; nothing here stops a caller from
     * setting a limit while unlimitedPerPageView is true.
     */
    private Integer maxPerPageView;
    private boolean unlimitedPerPageView;

    private boolean filterXhrs;
    /**
     * Include and exclude rules are held in separate lists that may overlap; how a rule in both is
     * resolved is not decided in this class.
     */
    private List<JSAgentXhrRule> xhrIncludeRules;
    private List<JSAgentXhrRule> xhrExcludeRules;

    /**
     * Free text; a null or empty value is stored unchanged.
     */
    private String  releaseId;

    private boolean longStackTrace;

    public boolean isUseRelativeUrl() {
        return useRelativeUrl;
    }

    public void setUseRelativeUrl(boolean useRelativeUrl) {
        this.useRelativeUrl = useRelativeUrl;
    }

    public boolean isUseHTTPSByDefault() {
        return useHTTPSByDefault;
    }

    public void setUseHTTPSByDefault(boolean useHTTPSByDefault) {
        this.useHTTPSByDefault = useHTTPSByDefault;
    }

    public boolean isHideUrlQueryString() {
        return hideUrlQueryString;
    }

    public void setHideUrlQueryString(boolean hideUrlQueryString) {
        this.hideUrlQueryString = hideUrlQueryString;
    }

    public boolean isEnableConfigureResTiming() {
        return enableConfigureResTiming;
    }

    public void setEnableConfigureResTiming(boolean enableConfigureResTiming) {
        this.enableConfigureResTiming = enableConfigureResTiming;
    }

    public String getSampler() {
        return sampler;
    }

    public void setSampler(String sampler) {
        this.sampler = sampler;
    }

    public Integer getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(Integer maxNum) {
        this.maxNum = maxNum;
    }

    public Integer getBufSize() {
        return bufSize;
    }

    public void setBufSize(Integer bufSize) {
        this.bufSize = bufSize;
    }

    public boolean isClearResTimingOnBeaconSend() {
        return clearResTimingOnBeaconSend;
    }

    public void setClearResTimingOnBeaconSend(boolean clearResTimingOnBeaconSend) {
        this.clearResTimingOnBeaconSend = clearResTimingOnBeaconSend;
    }

    public boolean isEnableConfigureGeo() {
        return enableConfigureGeo;
    }

    public void setEnableConfigureGeo(boolean enableConfigureGeo) {
        this.enableConfigureGeo = enableConfigureGeo;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public boolean isEnableCityRegionCountry() {
        return enableCityRegionCountry;
    }

    public void setEnableCityRegionCountry(boolean enableCityRegionCountry) {
        this.enableCityRegionCountry = enableCityRegionCountry;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isEnableGeoResolverUrl() {
        return enableGeoResolverUrl;
    }

    public void setEnableGeoResolverUrl(boolean enableGeoResolverUrl) {
        this.enableGeoResolverUrl = enableGeoResolverUrl;
    }

    public boolean isEnableConfigureUrlLength() {
        return enableConfigureUrlLength;
    }

    public void setEnableConfigureUrlLength(boolean enableConfigureUrlLength) {
        this.enableConfigureUrlLength = enableConfigureUrlLength;
    }

    public Integer getMaxResUrlSegmentLength() {
        return maxResUrlSegmentLength;
    }

    public void setMaxResUrlSegmentLength(Integer maxResUrlSegmentLength) {
        this.maxResUrlSegmentLength = maxResUrlSegmentLength;
    }

    public Integer getMaxResUrlSegmentNumber() {
        return maxResUrlSegmentNumber;
    }

    public void setMaxResUrlSegmentNumber(Integer maxResUrlSegmentNumber) {
        this.maxResUrlSegmentNumber = maxResUrlSegmentNumber;
    }

    public Integer getMaxUrlLength() {
        return maxUrlLength;
    }

    public void setMaxUrlLength(Integer maxUrlLength) {
        this.maxUrlLength = maxUrlLength;
    }

    public boolean isCaptureTitle() {
        return captureTitle;
    }

    public void setCaptureTitle(boolean captureTitle) {
        this.captureTitle = captureTitle;
    }

    public String getCustomPageTitleV2() {
        return customPageTitleV2;
    }

    public void setCustomPageTitleV2(String customPageTitleV2) {
        this.customPageTitleV2 = customPageTitleV2;
    }

    public boolean isSetCustomPageName() {
        return setCustomPageName;
    }

    /**
     * The doubled "set" comes from the field name, not from a typo; renaming it changes the bean
     * property name seen by introspection.
     */
    public void setSetCustomPageName(boolean setCustomPageName) {
        this.setCustomPageName = setCustomPageName;
    }

    public String getCustomPageTitle() {
        return customPageTitle;
    }

    public void setCustomPageTitle(String customPageTitle) {
        this.customPageTitle = customPageTitle;
    }

    public String getCustomPageName() {
        return customPageName;
    }

    public void setCustomPageName(String customPageName) {
        this.customPageName = customPageName;
    }

    public boolean isEnableSpa2() {
        return enableSpa2;
    }

    public void setEnableSpa2(boolean enableSpa2) {
        this.enableSpa2 = enableSpa2;
    }

    public boolean isClearResTimingSpa2() {
        return clearResTimingSpa2;
    }

    public void setClearResTimingSpa2(boolean clearResTimingSpa2) {
        this.clearResTimingSpa2 = clearResTimingSpa2;
    }

    public boolean isEnableFilterVirtualPages() {
        return enableFilterVirtualPages;
    }

    public void setEnableFilterVirtualPages(boolean enableFilterVirtualPages) {
        this.enableFilterVirtualPages = enableFilterVirtualPages;
    }

    public List<JSAgentVirtualPageRule> getVirtualPageExcludeRules() {
        return virtualPageExcludeRules;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getVirtualPageExcludeRules.
     */
    public void setVirtualPageExcludeRules(List<JSAgentVirtualPageRule> virtualPageExcludeRules) {
        this.virtualPageExcludeRules = virtualPageExcludeRules;
    }

    public boolean isEnableMonitorFetch() {
        return enableMonitorFetch;
    }

    public void setEnableMonitorFetch(boolean enableMonitorFetch) {
        this.enableMonitorFetch = enableMonitorFetch;
    }

    public boolean isZoneOrAngular() {
        return isZoneOrAngular;
    }

    /**
     * Assigns without "this." because the parameter is named zoneOrAngular and does not shadow the
     * field.
     */
    public void setZoneOrAngular(boolean zoneOrAngular) {
        isZoneOrAngular = zoneOrAngular;
    }

    public boolean isSetAjaxRequestLimit() {
        return setAjaxRequestLimit;
    }

    public void setSetAjaxRequestLimit(boolean setAjaxRequestLimit) {
        this.setAjaxRequestLimit = setAjaxRequestLimit;
    }

    public Integer getMaxPerPageView() {
        return maxPerPageView;
    }

    public void setMaxPerPageView(Integer maxPerPageView) {
        this.maxPerPageView = maxPerPageView;
    }

    public boolean isUnlimitedPerPageView() {
        return unlimitedPerPageView;
    }

    public void setUnlimitedPerPageView(boolean unlimitedPerPageView) {
        this.unlimitedPerPageView = unlimitedPerPageView;
    }

    public boolean isFilterXhrs() {
        return filterXhrs;
    }

    public void setFilterXhrs(boolean filterXhrs) {
        this.filterXhrs = filterXhrs;
    }

    public List<JSAgentXhrRule> getXhrIncludeRules() {
        return xhrIncludeRules;
    }

    /**
     * Like the other list setters, this keeps the passed reference, so sharing one list between
     * include and exclude would make both views change together.
     */
    public void setXhrIncludeRules(List<JSAgentXhrRule> xhrIncludeRules) {
        this.xhrIncludeRules = xhrIncludeRules;
    }

    public List<JSAgentXhrRule> getXhrExcludeRules() {
        return xhrExcludeRules;
    }

    public void setXhrExcludeRules(List<JSAgentXhrRule> xhrExcludeRules) {
        this.xhrExcludeRules = xhrExcludeRules;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public boolean isLongStackTrace() {
        return longStackTrace;
    }

    public void setLongStackTrace(boolean longStackTrace) {
        this.longStackTrace = longStackTrace;
    }

    /**
     * These accessors sit after the others even though their fields are declared with the page
     * timing settings; the order has no effect on behaviour.
     */
    public boolean isEnableCoreWebVitals() {
        return enableCoreWebVitals;
    }

    public void setEnableCoreWebVitals(boolean enableCoreWebVitals) {
        this.enableCoreWebVitals = enableCoreWebVitals;
    }

    public boolean isEnableSpeedIndex() {
        return enableSpeedIndex;
    }

    public void setEnableSpeedIndex(boolean enableSpeedIndex) {
        this.enableSpeedIndex = enableSpeedIndex;
    }
}
