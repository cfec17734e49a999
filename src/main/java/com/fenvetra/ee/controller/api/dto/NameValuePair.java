package com.fenvetra.ee.controller.api.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A name with a text value, the form in which properties and details travel to the controller.
 */
public class NameValuePair implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    private String name;

    private String value;

    public NameValuePair() {
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A pair whose value is the text form of any value, e.g. a timestamp or an enum constant; a
     * null value stays null.
     */
    public NameValuePair(String name, Object value) {
        // Calls whose value has static type String, or is the null literal, bind to the String
        // constructor instead. This one serves other types.
        this(name, value == null ? null : String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The entries of the map as pairs, in the map's order; a null map gives an empty array.
     */
    public static NameValuePair[] convertMap(Map<String, String> map) {
        // Null and empty maps both get the shared zero-length constant, so no array is allocated.
        if (map == null || map.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        NameValuePair[] pairs = new NameValuePair[map.size()];
        int i = 0;
        // The array is filled in entrySet order. Keys are unique in a map, so no two pairs share a
        // name.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            pairs[i++] = new NameValuePair(entry.getKey(), entry.getValue());
        }
        return pairs;
    }

    /**
     * The pairs as a map in their order; a later pair overrides an earlier one of the same name, a
     * null array gives an empty map.
     */
    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                if (pair != null) {
                    // A repeated name replaces the value but keeps the position of its first pair,
                    // as LinkedHashMap does. Null elements are skipped, and a null name becomes a
                    // null key.
                    map.put(pair.getName(), pair.getValue());
                }
            }
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair that = (NameValuePair) o;
        return (name == null ? that.name == null : name.equals(that.name))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // A null name or value each counts as 0, matching equals, which treats two nulls as equal.
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
