/*
 * Parses one or more baggage header strings into one ordered list of key, encoded value and
 * optional properties, then answers lookups by key with the URL-decoded value. Members from all
 * input strings share that list, in input order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.correlation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class W3cBaggage
{
    /**
     * properties keeps the raw text from the first semicolon on, leading semicolon included, or
     * null when there is none.
     */
    private static class ListMember
    {
        final String key;
        final String encodedValue;

        @Nullable
        final String properties;

        ListMember(String key, String encodedValue, @Nullable String properties)
        {
            this.key = key;
            this.encodedValue = encodedValue;
            this.properties = properties;
        }
    }

    /**
     * Create a W3cBaggage from a list of comma-separated baggage header strings.
     */
    public static W3cBaggage create(String[] baggageStrings)
    {
        List<ListMember> members = new ArrayList<ListMember>();

        for (String baggageString: baggageStrings)
        {
            String baggage = baggageString;

            int comma;

            // Splits on every comma. For "a=1,b=2;p" this parses "a=1" and then "b=2;p", the
            // latter giving key b, value "2" and properties ";p". An empty piece, such as one
            // after a trailing comma, has no '=' and makes the whole create call throw.
            while ((comma = baggage.indexOf(',')) >= 0)
            {
                members.add(parseListMember(baggage.substring(0, comma)));

                baggage = baggage.substring(comma + 1);
            }

            members.add(parseListMember(baggage));
        }

        return new W3cBaggage(members);
    }

    private static ListMember parseListMember(String memberString)
    {
        int semicolon = memberString.indexOf(';');

        String baseMember, properties;

        if (semicolon < 0)
        {
            baseMember = memberString;
            properties = null;
        }
        else
        {
            baseMember = memberString.substring(0, semicolon);
            properties = memberString.substring(semicolon);
        }

        int equals = baseMember.indexOf('=');

        if (equals >= 0)
        {
            // Only the first '=' splits, so a value may itself contain '='. Key and value are
            // trimmed, but properties are not.
            String key = baseMember.substring(0, equals).trim();
            String value = baseMember.substring(equals + 1).trim();

            return new ListMember(key, value, properties);
        }

        throw new IllegalArgumentException("No '=' found within " + memberString);
    }

    private final List<ListMember> members;

    private W3cBaggage(List<ListMember> members)
    {
        this.members = members;
    }

    /** Obtain and decode the baggage value associated with the given baggage key. */
    @Nullable
    public String valueFor(final String key)
    {
        try
        {
            ListMember result = null;

            // No break here: when a key repeats, the last matching member wins.
            for (ListMember member: members)
            {
                if (member.key.equals(key))
                {
                    result = member;
                }
            }

            // URLDecoder turns %XX escapes into characters and '+' into a space. UTF-8 is a
            // charset every Java platform must support, so the catch is not expected to run.
            return  (result == null) ? null : URLDecoder.decode(result.encodedValue, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }
}
