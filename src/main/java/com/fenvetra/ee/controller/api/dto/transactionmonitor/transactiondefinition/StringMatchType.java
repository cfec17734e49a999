package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * How a StringMatch compares its pattern with a text.
 */
public enum StringMatchType {
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX,
    /**
     * Its pattern is a comma separated list; see StringMatch.getInList.
     */
    INLIST,
    /**
     * The pattern is ignored for this type.
     */
    NOT_EMPTY;
}
