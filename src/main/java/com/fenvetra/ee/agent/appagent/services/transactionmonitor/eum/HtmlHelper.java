package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Finds where in a page the browser agent's script goes: after the opening head tag (the header)
 * or before the closing body tag (the footer). Tags are matched without regard to case.
 */
public class HtmlHelper
{
    private HtmlHelper()
    {
    }

    /**
     * @return the index of the opening head tag ("&lt;head" followed by '&gt;' or white space), or
     *         -1
     */
    public static int findHeaderIndex(String html)
    {
        if (html == null)
        {
            return -1;
        }
        // lowercased char by char, so indices stay those of the page
        char[] chars = html.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        String lower = new String(chars);
        int from = 0;
        while (true)
        {
            int index = lower.indexOf("<head", from);
            if (index < 0 || index + 5 >= lower.length())
            {
                return -1;
            }
            char next = lower.charAt(index + 5);
            if (next == '>' || Character.isWhitespace(next))
            {
                return index;
            }
            from = index + 5;
        }
    }

    /**
     * @return the index of the closing body tag, or -1
     */
    public static int findFooterIndex(String html)
    {
        if (html == null)
        {
            return -1;
        }
        for (int i = html.length() - 6; i >= 0; i--)
        {
            if (html.regionMatches(true, i, "</body", 0, 6))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index just after the end ('&gt;') of the tag starting at tagIndex, or -1
     */
    public static int findIndexAfterTagEnd(String html, int tagIndex)
    {
        if (html == null || tagIndex < 0)
        {
            return -1;
        }
        int end = html.indexOf('>', tagIndex);
        return end < 0 ? -1 : end + 1;
    }
}
