package com.fenvetra.ee.agent.util.stringmatch;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders string conditions so that the cheap ones are tried first.
 */
public final class StringMatchUtil {

    /**
     * Holds static helpers only, so the class is never instantiated.
     */
    private StringMatchUtil() {
    }

    /** The relative cost of testing a condition: exact and prefix tests are cheap, regexes dear. */
    static int cost(StringMatch match) {
        // A null condition, or one without a type, costs Integer.MAX_VALUE and so sorts after
        // every typed one, including unknown types at cost 5.
        if (match == null || match.getMatchType() == null) {
            return Integer.MAX_VALUE;
        }
        switch (match.getMatchType().name()) {
            case "EQUALS":
                return 0;
            case "STARTSWITH":
            case "ENDSWITH":
                return 1;
            case "NOT_EMPTY":
                return 1;
            case "CONTAINS":
                return 2;
            case "INLIST":
                return 3;
            case "REGEX":
                return 4;
            default:
                // Types not listed here cost 5: after REGEX, before null.
                return 5;
        }
    }

    /** Sorts the array in place, cheapest first; the sort is stable. Null is ignored. */
    public static void sortByIncreasingCost(StringMatch[] matches) {
        if (matches == null) {
            return;
        }
        Arrays.sort(matches, new Comparator<StringMatch>() {
            public int compare(StringMatch a, StringMatch b) {
                // Equal costs keep their input order.
                return Integer.compare(cost(a), cost(b));
            }
        });
    }
}
