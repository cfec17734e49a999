package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.logging.SysOutLogger;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The controller's XML answer to a metric registration is read into metric ids, refused names
 * and the execution code the metric subscriber acts on.
 */
public class MetricRegistrationRequestTest {

    private static final SysOutLogger LOGGER = new SysOutLogger("test");

    @Test
    public void answerGivesIdsInvalidNamesAndCode() throws Exception {
        // The constructor parses the answer at once.
        MetricRegistrationRequest answer = new MetricRegistrationRequest("<response>"
                + "<execution-code>0</execution-code>"
                + "<registered-metrics><metric name=\"JVM|Memory|Heap|Used %\" id=\"17\"/></registered-metrics>"
                + "<invalid-metrics><metric name=\"Bad|Name\"/></invalid-metrics>"
                + "</response>", LOGGER);

        Map<String, String> registered = answer.getRegisteredMetrics();
        // Ids are kept as strings, keyed by the full metric name, with its pipes, spaces and %
        // unchanged.
        assertEquals(Collections.singletonMap("JVM|Memory|Heap|Used %", "17"), registered);
        assertEquals(Collections.singletonList("Bad|Name"), answer.getInvalidMetrics());
        assertEquals(0, answer.getExecutionCode());
    }

    @Test
    public void refusedRequestCarriesCodeAndOutput() throws Exception {
        MetricRegistrationRequest answer = new MetricRegistrationRequest(
                "<response><execution-code>1</execution-code><execution-output>limit reached</execution-output></response>", LOGGER);

        assertEquals(1, answer.getExecutionCode());
        assertEquals("limit reached", answer.getExecutionOutput());
        // A refused answer gives an empty map rather than null.
        assertEquals(0, answer.getRegisteredMetrics().size());
    }

    @Test(expected = ResponseReadException.class)
    public void emptyAnswerIsAResponseReadException() throws Exception {
        // An empty answer cannot be parsed and throws from the constructor.
        new MetricRegistrationRequest("", LOGGER);
    }
}
