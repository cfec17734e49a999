package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Converts the controller's string conditions to the boot-side form.
 */
public final class StringMatchConverter {

    private StringMatchConverter() {
    }

    /** The same condition as a {@link StringMatchBoot}; null for null. */
    public static StringMatchBoot convertToStringMatchBoot(StringMatch match) {
        if (match == null) {
            return null;
        }
        // The type is mapped by name. A null match type gives a StringMatchBoot that never
        // matches, and an unknown name throws IllegalArgumentException.
        StringMatchBootType type = match.getMatchType() == null ? null
                : StringMatchBootType.valueOf(match.getMatchType().name());
        // The constructor turns a null pattern into an empty one.
        return new StringMatchBoot(type, match.getMatchPattern(), match.isInverse());
    }
}
