/*
 * Holds a query result as rows of string columns plus a total, read from JSON with unknown fields
 * ignored. It groups those rows into maps from an app key to the set of domains seen for it. One
 * method reads two-column rows keyed by app key alone. The other reads three-column rows keyed by
 * app key joined with a mobile app name. Both skip short or incomplete rows and return an
 * immutable empty map when there are no rows.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes.adql;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResponse {
    /**
     * Joins app key and mobile app name into one map key, e.g. "k1" and "shop" give "k1~shop".
     */
    private static final String APP_KEY_APP_NAME_SEPARATOR = "~";

    List<List<String>> results;
    private int total;

    // Each result row is read as [appKey, domain].
    public Map<String, Set<String>> getDomainsForAppKeys() {
        if (results == null || results.isEmpty()) {
            return Collections.emptyMap();
        }

        // Rows sharing an app key merge into one set, so ["k1","a.com"], ["k1","b.com"],
        // ["k1","a.com"] yield {k1=[a.com, b.com]}; a null app key is kept as a null map key.
        final Map<String, Set<String>> appKeyDomainsMap = new HashMap<>();

        for (List<String> innerList: results) {
            if (innerList == null || innerList.size() < 2) {
                continue;
            }
            final String domain = innerList.get(1);
            final String appKey = innerList.get(0);
            if (domain == null) {
                continue;
            }
            if (appKeyDomainsMap.containsKey(appKey)) {
                appKeyDomainsMap.get(appKey).add(domain);
            } else {
                appKeyDomainsMap.put(appKey, new HashSet<>(Arrays.asList(domain)));
            }
        }
        return appKeyDomainsMap;
    }

    // Each result row is read as [appKey, mobileAppName, domain]; keys are "appKey~mobileAppName".
    public Map<String, Set<String>> getMobileDomainsForAppKeys() {
       if (results == null || results.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, Set<String>> appKeyDomainsMap = new HashMap<>();

        for (List<String> innerList: results) {
            if (innerList == null || innerList.size() < 3) {
                continue;
            }

            final String appKey = innerList.get(0);
            final String mobileAppName = innerList.get(1);
            final String domain = innerList.get(2);

            if (domain == null || mobileAppName == null) {
                continue;
            }
            // String concatenation turns a null app key into the text "null", so such rows group
            // under "null~name".
            String uniqueAppKeyForAppName = appKey + APP_KEY_APP_NAME_SEPARATOR + mobileAppName;
            Set<String> domainSet = appKeyDomainsMap.get(uniqueAppKeyForAppName);

            if (domainSet == null) {
                domainSet = new HashSet<>();
                appKeyDomainsMap.put(uniqueAppKeyForAppName, domainSet);
            }
            domainSet.add(domain);
        }

        return appKeyDomainsMap;
    }

}
