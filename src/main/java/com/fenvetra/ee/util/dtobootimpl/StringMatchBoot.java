package com.fenvetra.ee.util.dtobootimpl;

import java.util.regex.Pattern;

/**
 * A string condition usable in the agent's boot code (class and method name filters): a match
 * type, a pattern, and whether the result is inverted. A null text never matches.
 */
public class StringMatchBoot {

    private final StringMatchBootType type;
    private final String pattern;
    private final boolean inverse;
    private final String[] inList;
    /**
     * Both are derived from type and pattern at construction, so equals and hashCode can ignore
     * them.
     */
    private final Pattern regex;

    public StringMatchBoot(StringMatchBootType type, String pattern) {
        this(type, pattern, false);
    }

    public StringMatchBoot(StringMatchBootType type, String pattern, boolean inverse) {
        this.type = type;
        // A null pattern is stored as empty, so matches, equals and hashCode never see null.
        this.pattern = pattern == null ? "" : pattern;
        this.inverse = inverse;
        if (type == StringMatchBootType.INLIST) {
            // Splits on commas and trims each item: "a, b ,c" gives a, b and c. split drops
            // trailing empty items.
            String[] items = this.pattern.isEmpty() ? new String[0] : this.pattern.split(",");
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i].trim();
            }
            this.inList = items;
        } else {
            this.inList = null;
        }
        // Compiled once here. An invalid regex throws PatternSyntaxException from the constructor.
        this.regex = type == StringMatchBootType.REGEX ? Pattern.compile(this.pattern) : null;
    }

    public StringMatchBootType getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isInverse() {
        return inverse;
    }

    public boolean matches(String text) {
        // Returns before inversion, so a null text or type fails even when inverse is set.
        if (text == null || type == null) {
            return false;
        }
        boolean matched;
        switch (type) {
            case EQUALS:
                matched = text.equals(pattern);
                break;
            case STARTSWITH:
                matched = text.startsWith(pattern);
                break;
            case ENDSWITH:
                matched = text.endsWith(pattern);
                break;
            case CONTAINS:
                matched = text.contains(pattern);
                break;
            case REGEX:
                // find() matches anywhere in the text. Anchor with ^ and $ for a whole-text match.
                matched = regex.matcher(text).find();
                break;
            case INLIST:
                matched = false;
                for (String item : inList) {
                    if (item.equals(text)) {
                        matched = true;
                        break;
                    }
                }
                break;
            case NOT_EMPTY:
                // Whitespace-only text counts as empty.
                matched = !text.trim().isEmpty();
                break;
            default:
                matched = false;
        }
        // Flips the result when inverse is set.
        return matched != inverse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringMatchBoot)) {
            return false;
        }
        StringMatchBoot that = (StringMatchBoot) o;
        return type == that.type && inverse == that.inverse && pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return ((type == null ? 0 : type.hashCode()) * 31 + pattern.hashCode()) * 31 + (inverse ? 1 : 0);
    }

    @Override
    public String toString() {
        return (inverse ? "NOT " : "") + type + "[" + pattern + "]";
    }
}
