package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A condition on a text: the match type, the pattern (a comma separated list for INLIST) and whether the result is inverted.
 */
public class StringMatch implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private StringMatchType matchType;

    private String matchPattern;

    private boolean inverse;

    public StringMatch() {
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(StringMatchType matchType) {
        this.matchType = matchType;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    /**
     * Builds a match from the name of its type, e.g. ("STARTSWITH", "com.acme").
     */
    public StringMatch(String matchTypeName, String matchPattern) {
        // The name is trimmed and upper-cased first, so " startswith " works as well. A null name
        // throws NullPointerException, and an unknown name throws IllegalArgumentException from
        // valueOf.
        this(StringMatchType.valueOf(matchTypeName.trim().toUpperCase()), matchPattern);
    }

    /** Whether a pattern is missing or blank. */
    public static boolean isEmptyPattern(String pattern) {
        // A pattern of only spaces counts as empty.
        return pattern == null || pattern.trim().isEmpty();
    }

    /** The entries of an INLIST pattern, trimmed; an empty array when there is no pattern. */
    public String[] getInList() {
        if (isEmptyPattern(matchPattern)) {
            return new String[0];
        }
        // split drops trailing empty entries but keeps inner ones. For example, " a , b ,c," gives
        // ["a","b","c"], while "a,,b" gives ["a","","b"].
        String[] items = matchPattern.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /** The pattern as handed to matchers that take it in one piece. */
    public String getExtendedMatchPattern() {
        // Null becomes "", so callers never receive null.
        return matchPattern == null ? "" : matchPattern;
    }

    /**
     * Whether the text satisfies this condition; a null text never matches.
     */
    public boolean matchString(String text) {
        // A null text or null type returns false before inverse is applied, so an inverted
        // condition still fails here.
        if (text == null || matchType == null) {
            return false;
        }
        // A null pattern acts as "". EQUALS then matches only the empty text, and STARTSWITH,
        // ENDSWITH and CONTAINS match any text.
        String pattern = matchPattern == null ? "" : matchPattern;
        boolean matched;
        switch (matchType) {
            case EQUALS: matched = text.equals(pattern); break;
            case STARTSWITH: matched = text.startsWith(pattern); break;
            case ENDSWITH: matched = text.endsWith(pattern); break;
            case CONTAINS: matched = text.contains(pattern); break;
            // find matches anywhere in the text, so "bc" matches "abcd". Anchor with ^ and $ to
            // require the whole text. An invalid pattern throws PatternSyntaxException on every
            // call.
            case REGEX: matched = Pattern.compile(pattern).matcher(text).find(); break;
            // Entries are trimmed but the text is not, and the comparison is case sensitive. For
            // example, " a" does not match the list "a, b".
            case INLIST: matched = Arrays.asList(getInList()).contains(text); break;
            // Ignores the pattern. Text of only spaces counts as empty.
            case NOT_EMPTY: matched = !text.trim().isEmpty(); break;
            default: matched = false;
        }
        // Acts as XOR: inverse flips the result, and without it the result is returned unchanged.
        return inverse != matched;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringMatch)) {
            return false;
        }
        StringMatch that = (StringMatch) o;
        // Compares the raw pattern, so "a,b" and "a, b" differ even though their INLIST entries
        // are equal.
        return matchType == that.matchType && inverse == that.inverse && Objects.equals(matchPattern, that.matchPattern);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal matches hash alike.
        return Objects.hash(matchType, matchPattern, inverse);
    }

    @Override
    public String toString() {
        return "StringMatch[" + "matchType=" + matchType + ", " + "matchPattern=" + matchPattern + ", " + "inverse=" + inverse + "]";
    }
}
