/*
 * Converts request cookies to a single string and back. Each cookie is written as name=value,
 * followed by optional Max-Age, Path and Secure attributes, all joined by "; ", and whole cookies
 * are separated by ";;". Decoding splits on ";" and attaches each recognised attribute to the name
 * that came before it. URL encoding of names and values, and URL decoding of the whole header, are
 * skipped when the system property named by ENCODING_DISABLE is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CookieUtility {

    private static final String PATH = "Path";
    private static final String MAX_AGE ="Max-Age";
    private static final String SECURE = "Secure";
    private static final String COOKIE_DELIM = "; ";
    private static final String SEMI_COLON = ";";
    private static final String EQUALS = "=";
    private static final int SPLIT_COUNT = 2;
    /**
     * Separates whole cookies in encode(Map). Decoding tokenizes on a single ';', and
     * StringTokenizer merges adjacent delimiters, so ';;' yields no empty tokens.
     */
    private static final String COOKIE_SEPARATOR = ";;";
    private static final String ENCODING_DISABLE = "appdynamics.cookie.encoding.disable";
    /**
     * Read once at class load. Boolean.getBoolean is true only when the property equals "true",
     * ignoring case.
     */
    private static final boolean encodingDisabled = Boolean.getBoolean(ENCODING_DISABLE);

    private static void append(StringBuilder sb, String name, String val) {
        if (encodingDisabled) {
            sb.append(name).append(EQUALS).append(val);
        } else {
            sb.append(URLEncoder.encode(name)).append(EQUALS).append(URLEncoder.encode(val));
        }
        sb.append(COOKIE_DELIM);
    }

    public static String encode(Map<String, RequestCookie> cookieMap){
        StringBuilder cookieStringBuilder = new StringBuilder();
        // Every cookie, including the last, is followed by ';;'. The order follows the map's key
        // set.
        for(String cookieName : cookieMap.keySet()) {
            cookieStringBuilder.append(encode(cookieMap.get(cookieName)));
            cookieStringBuilder.append(COOKIE_SEPARATOR);
        }
        return cookieStringBuilder.toString();
    }

    public static String encode(RequestCookie cookie) {
        if (cookie != null) {
            StringBuilder sb = new StringBuilder();
            append(sb, cookie.getName(), cookie.getValue());
            // -1 marks an unset Max-Age, the same default that decode uses, so the attribute is
            // written only for values of 0 or more.
            if (cookie.getMaxAge() > -1) {
                append(sb, MAX_AGE, cookie.getMaxAge() + "");
            }
            if (cookie.getPath() != null) {
                append(sb, PATH, cookie.getPath());
            }
            if (cookie.getSecure()) {
                sb.append(SECURE).append(COOKIE_DELIM);
            }
            if (sb.length() > 0) {
                // Strips the trailing "; " left by the last append. For example, name a, value b
                // and Max-Age 60 first give "a=b; Max-Age=60; ", which becomes "a=b; Max-Age=60".
                sb.setLength(sb.length() - 2);
            }
            return sb.toString();
        }
        return null;
    }

    public static Map<String, RequestCookie> decode(String header) {
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        decodeAndParseCookies(header, names, values);
        // Both lists grow together, so this holds only when no token contained '='. The returned
        // empty map is immutable.
        if(names.isEmpty() || values.isEmpty()){
            return Collections.emptyMap();
        }
        Map<String, RequestCookie> cookies = new HashMap<String, RequestCookie>();
        boolean secure = false;
        String path = null;
        int maxAge = -1;
        String name = names.get(0);
        String value = values.get(0);
        String probablePropertyName;
        String probablePropertyValue;
        // Attributes attach to the most recent non-attribute name. For example, "a=b;
        // Max-Age=60;;c=d" gives names a, Max-Age and c. The loop sets maxAge to 60, then at c
        // stores a with Max-Age 60 and resets the attributes, and the final put stores c with
        // defaults.
        for( int i = 1; i < names.size(); i++ ) {
            probablePropertyName = names.get(i);
            probablePropertyValue = values.get(i);
            if (SECURE.equalsIgnoreCase(probablePropertyName)) {
                secure = true;
            } else if (PATH.equalsIgnoreCase(probablePropertyName)) {
                path = probablePropertyValue;
            } else if (MAX_AGE.equalsIgnoreCase(probablePropertyName)) {
                // A non-numeric Max-Age throws NumberFormatException out of decode.
                maxAge = Integer.parseInt(probablePropertyValue);
            } else {
                // A repeated cookie name replaces the earlier entry in the map.
                cookies.put(name, createCookie(name, value, path, maxAge, secure));
                secure = false;
                path = null;
                maxAge = -1;
                name = probablePropertyName;
                value = probablePropertyValue;
            }
        }
        // Stores the last pending cookie, since inside the loop a cookie is stored only when the
        // next name begins.
        cookies.put(name, createCookie(name, value, path, maxAge, secure));
        return cookies;
    }

    private static RequestCookie createCookie(String name, String value, String path, int maxAge, boolean secure)  {
        RequestCookie cookie = new RequestCookie(name, value);
        cookie.setMaxAge(maxAge);
        cookie.setPath(path);
        cookie.setSecure(secure);
        return cookie;
    }

    private static void decodeAndParseCookies(String cookieHeader, List<String>names, List<String> values) {
        if( StringOperations.isNotEmpty(cookieHeader)) {
            String[] nameValuePair;
            // The whole header is URL-decoded before it is split, while encode encodes names and
            // values one by one.
            String cookieHeaderDecoded = encodingDisabled ? cookieHeader : URLDecoder.decode(cookieHeader);
            StringTokenizer cookieTokens = new StringTokenizer(cookieHeaderDecoded, SEMI_COLON);
            while (cookieTokens.hasMoreTokens()) {
                String cookiePair = cookieTokens.nextToken();
                // Splits at the first '=' only, so a value may itself contain '='. Tokens without
                // '=' are dropped, and both parts are trimmed.
                nameValuePair = cookiePair.split(EQUALS, SPLIT_COUNT);
                if (nameValuePair.length == SPLIT_COUNT) {
                    names.add(nameValuePair[0].trim());
                    values.add(nameValuePair[1].trim());
                }
            }
        }
    }
}
