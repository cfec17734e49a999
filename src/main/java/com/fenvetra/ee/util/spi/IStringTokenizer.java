package com.fenvetra.ee.util.spi;

/**
 * Splits a string into tokens at delimiter characters, as {@link java.util.StringTokenizer}.
 */
public interface IStringTokenizer {

    boolean hasMoreTokens();

    /**
     * Gives the same answer as hasMoreTokens, as in StringTokenizer.
     */
    boolean hasMoreElements();

    String nextToken();

    /**
     * Counts only the tokens still left, not the total.
     */
    int countTokens();
}
