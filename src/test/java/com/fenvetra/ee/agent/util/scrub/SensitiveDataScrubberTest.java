package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.xml.XMLParseUtility;

import org.junit.Test;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The scrubber configured from its XML filter sections, as the agent configuration hands them in.
 */
public class SensitiveDataScrubberTest {

    private static final String FILTERS =
            "<agent>"
            + "<sensitive-data-filters>"
            + "<sensitive-data-filter applies-to='env-vars,java-properties' match-type='CONTAINS' match-pattern='password'/>"
            + "<sensitive-data-filter applies-to='env-vars' match-type='EQUALS' match-pattern='token' redaction-regex='[0-9]+'/>"
            + "</sensitive-data-filters>"
            + "<sensitive-url-filters>"
            + "<sensitive-url-filter delimiter='/' segment='3' match-type='STARTSWITH' match-pattern='https://bank' param-pattern='ssn|card'/>"
            + "</sensitive-url-filters>"
            + "</agent>";

    private static SensitiveDataScrubber configured() throws Exception {
        Element root = XMLParseUtility.getXmlDocumentFromString(FILTERS).getDocumentElement();
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        scrubber.parseAndSetFiltersFromXml(root);
        return scrubber;
    }

    @Test
    public void environmentAndSystemPropertiesAreMaskedByKey() throws Exception {
        SensitiveDataScrubber scrubber = configured();
        Map<String, String> env = new HashMap<String, String>();
        env.put("DB_PASSWORD", "hunter2");
        env.put("TOKEN", "ab12cd345");
        env.put("HOME", "/home/app");
        scrubber.scrubDataMap(env, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        assertEquals(SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE, env.get("DB_PASSWORD"));
        // Each run of digits becomes five stars whatever its length: "12" and "345" both become
        // *****.
        assertEquals("ab*****cd*****", env.get("TOKEN"));
        assertEquals("/home/app", env.get("HOME"));

        // The array is changed in place. Only -D arguments whose key matches a java-properties
        // filter are masked, so -Dtoken stays, because the token filter applies to env-vars only.
        String[] vmArgs = {"-Ddb.password=x", "-Xmx1g", "-Dtoken=1"};
        scrubber.scrubSystemProperties(vmArgs);
        assertArrayEquals(new String[]{"-Ddb.password=*****", "-Xmx1g", "-Dtoken=1"}, vmArgs);
    }

    @Test
    public void urlSegmentsAndQueryParametersAreMasked() throws Exception {
        SensitiveDataScrubber scrubber = configured();
        assertEquals("https://bank.example/acct/*****/view?ssn=*****&page=2",
                scrubber.scrubURL("https://bank.example/acct/123/view?ssn=555&page=2"));
        // A URL that does not match the filter's pattern comes back unchanged.
        assertEquals("https://shop.example/acct/123", scrubber.scrubURL("https://shop.example/acct/123"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void urlFilterThatMasksNothingIsRejected() throws Exception {
        // A URL filter with neither a segment nor a param-pattern would mask nothing, so the
        // parser rejects it.
        SensitiveURLConfigParser.parse(XMLParseUtility.getXmlDocumentFromString(
                "<a><sensitive-url-filters><sensitive-url-filter match-type='EQUALS' match-pattern='x'/></sensitive-url-filters></a>")
                .getDocumentElement());
    }

    @Test
    public void unknownAppliesToValuesAreDropped() throws Exception {
        // Unknown applies-to values are dropped, and the space after the comma does not stop jmx
        // from being read.
        SensitiveDataConfig config = SensitiveDataConfigParser.parseFilter(XMLParseUtility.getXmlDocumentFromString(
                "<sensitive-data-filter applies-to='jmx, nonsense' match-type='EQUALS' match-pattern='x'/>").getDocumentElement());
        assertEquals(1, config.getAppliesTo().size());
        assertTrue(config.getAppliesTo().contains(SensitiveDataConfig.Type.JMX));
    }
}
