package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a {@link StringMatchBoot} compares text with its pattern; the boot-side twin of the
 * controller's StringMatchType.
 */
public enum StringMatchBootType {
    /**
     * Names must match StringMatchType, because StringMatchConverter maps by name.
     */
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX,
    /** The pattern is a comma separated list; the text must equal one of its trimmed items. */
    INLIST,
    NOT_EMPTY
}
