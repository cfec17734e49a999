package com.fenvetra.ee.controller.api.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads name/value pairs written as one text: names and values alternate, separated by a fixed
 * separator, e.g. with "___": "region___eu___tier___web".
 */
public class NameValuePairConverter {

    private final String separator;

    public NameValuePairConverter(String separator) {
        this.separator = separator;
    }

    /**
     * The pairs of the text, in order; a name without a value is dropped. Null or empty text gives
     * an empty array.
     */
    public NameValuePair[] parseNameValuePairs(String text) {
        if (text == null || text.isEmpty()) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        // Pattern.quote takes the separator literally, so "|" or "." split as plain text. Limit -1
        // keeps a trailing empty value, so "a___" gives name "a" with value "".
        String[] parts = text.split(Pattern.quote(separator), -1);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Stops before an unpaired last name: "a___1___b" gives only a=1.
        for (int i = 0; i + 1 < parts.length; i += 2) {
            pairs.add(new NameValuePair(parts[i], parts[i + 1]));
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
