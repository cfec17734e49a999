package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One level of an ignore rule's cause chain: the cause class names that may follow, each with its
 * own next level. A level where a configured chain ends holds the message patterns of that chain.
 */
public class ExceptionCauseMap extends HashMap<String, ExceptionCauseMap>
{
    private static final long serialVersionUID = 1L;

    private final List<StringMatch> matchingPatternsInMessage = new ArrayList<StringMatch>();
    private boolean end;
    /**
     * Written during matching from any thread. It holds whichever match finished last.
     */
    private volatile StringMatch matchedPatternInMessage;

    /**
     * Marks that a configured chain ends here, with the message pattern it asks for (none when
     * null).
     */
    public void setEnd(StringMatch matchingPatternInMessage)
    {
        this.end = true;
        // Several chains can end at one level. Their patterns add up, and any one of them matching
        // is enough.
        if (matchingPatternInMessage != null)
        {
            matchingPatternsInMessage.add(matchingPatternInMessage);
        }
    }

    public boolean isEnd()
    {
        return end;
    }

    /**
     * True when a chain ends here without a message pattern, or when one of its patterns matches
     * the message.
     */
    public boolean matchErrorMessage(String errorMessage)
    {
        if (!end)
        {
            return false;
        }
        // A chain end without patterns matches any message, null included.
        if (matchingPatternsInMessage.isEmpty())
        {
            return true;
        }
        for (StringMatch match : matchingPatternsInMessage)
        {
            // The first matching pattern, in the order the patterns were added, is the one
            // recorded.
            if (match.matchString(errorMessage))
            {
                matchedPatternInMessage = match;
                return true;
            }
        }
        return false;
    }

    public List<StringMatch> getMatchingPatternInMessage()
    {
        return matchingPatternsInMessage;
    }

    /**
     * @return the pattern of the last successful match, or null
     */
    public StringMatch getMatchedPatternInMessage()
    {
        return matchedPatternInMessage;
    }

    /**
     * Identity, not HashMap's content equality. Two levels with equal children stay distinct, and
     * hashing never walks the nested maps.
     */
    @Override
    public boolean equals(Object o)
    {
        return this == o;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
