package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the thread call chain of a correlation header: comma separated "position:threadAddId"
 * pairs, position being the 1-based index of the caller chain link the thread id belongs to.
 */
public final class ThreadChainParserUtil
{
    private ThreadChainParserUtil()
    {
    }

    /**
     * The thread add id by link position; empty for a missing header, malformed pairs are skipped.
     */
    public static Map<Integer, String> parseThreadChain(String header)
    {
        // Always a new mutable map, never null.
        Map<Integer, String> result = new HashMap<Integer, String>();
        if (header == null || header.isEmpty())
        {
            return result;
        }
        for (String pair : header.split(String.valueOf(CorrelationHeader.VALUE_DELIMITER)))
        {
            int colon = pair.indexOf(':');
            // Skips pairs with no colon, no position (colon first) or no id (colon last);
            // "1:ab,:x,2:" gives {1=ab}.
            if (colon <= 0 || colon == pair.length() - 1)
            {
                continue;
            }
            try
            {
                // Only the first colon splits, so an id may itself hold colons; a repeated
                // position keeps the last pair.
                result.put(Integer.valueOf(pair.substring(0, colon).trim()), pair.substring(colon + 1).trim());
            }
            catch (NumberFormatException e)
            {
                // not a position: skip the pair
            }
        }
        return result;
    }
}
