package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Names and encodes the metadata sent to the browser agent.
 */
public class EUMMetadataEncoder
{
    /** Prefix of every metadata cookie or header name. */
    public static final String PREFIX = "ADRUM_BT";

    private EUMMetadataEncoder()
    {
    }

    /**
     * The cookie or header name of a key, e.g. "ADRUM_BTg" or "ADRUM_BT_clientRequestGUID".
     */
    public static String getKeyString(EUMMetadataKey key, boolean longForm)
    {
        return longForm ? PREFIX + "_" + key.getLongForm() : PREFIX + key.getShortForm();
    }

    /**
     * "key:value", URL encoded so that it can go into a cookie.
     */
    public static String encode(EUMMetadataKey key, String value, boolean longForm)
    {
        try
        {
            return URLEncoder.encode((longForm ? key.getLongForm() : key.getShortForm()) + ":" + value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return key.getShortForm() + ":" + value;
        }
    }
}
