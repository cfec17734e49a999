package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.logging.SysOutLogger;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The keyed payload of a binary request survives its encoding: what the agent puts into a BT
 * registration request is what the controller side reads back, and the controller's answer reads
 * back the same way.
 */
public class BTRegistrationBinaryRequestPayloadTest {

    private static final SysOutLogger LOGGER = new SysOutLogger("test");

    @Test
    public void agentRequestPayloadRoundTrips() throws Exception {
        // The URL is built from the id given last, here 42.
        BTRegistrationBinaryRequest request = new BTRegistrationBinaryRequest(LOGGER, "localhost", 8090, "42");
        assertEquals("/controller/instance/42/btregistration", request.getUrl());
        BusinessTransaction checkout = new BusinessTransaction("/checkout", "SERVLET", 7L);
        request.setTransactions(Collections.singletonList(checkout));
        // Backend ids come back as a set, so the duplicate 3 appears once.
        request.setBackendCallsToResolve(Arrays.asList(3L, 3L, 5L));
        request.setEumAutoEnablePossibleBtIds(new long[] {11L, 12L});
        // The node id is set as a string and read back as a long.
        request.setComponentNodeId("99");

        BTRegistrationBinaryRequest received = new BTRegistrationBinaryRequest(LOGGER);
        // The receiving side decodes the body into the keyed map and sets that as its payload.
        received.setPayload(ABinaryControllerRequest.decodePayload(request.getRequestBody()));

        Collection<BusinessTransaction> transactions = received.getTransactions();
        assertEquals(1, transactions.size());
        assertEquals(checkout, transactions.iterator().next());
        // Arrays.asList(3L, 5L) de-duplicated: the expected set holds 3 and 5.
        assertEquals(new HashSet<Long>(Arrays.asList(3L, 5L)), received.getBackendCallIdsToResolve());
        assertArrayEquals(new long[] {11L, 12L}, received.getEumAutoEnablePossibleBtIds());
        assertEquals(99L, received.getComponentNodeId());
        assertTrue(received.isAppAgentRequest());
    }

    @Test
    public void controllerAnswerCarriesStatusAndResults() throws Exception {
        BTRegistrationBinaryRequest answer = new BTRegistrationBinaryRequest(LOGGER);
        answer.setStatus(false, "license exceeded");
        answer.setUnregisteredTransactions(Collections.singletonList(new BusinessTransaction("/cart", "SERVLET", 7L)));

        // Encoding and then decoding stands in for the trip over the wire.
        Map<String, Object> read = ABinaryControllerRequest.decodePayload(ABinaryControllerRequest.encodePayload(answer.getPayload()));
        BTRegistrationBinaryRequest response = new BTRegistrationBinaryRequest(LOGGER);
        response.setPayload(read);

        assertFalse(response.isStatusSuccess());
        assertEquals("license exceeded", response.getStatusMessage());
        assertEquals("/cart", response.getUnregisteredTransactions().iterator().next().getInternalName());
        // A key never set reads back as null.
        assertNull(response.getRegisteredBackends());
    }

    @Test
    public void unreadableBodyIsAResponseReadException() {
        try {
            // A body that is not an encoded payload, such as a proxy's HTML error page, is
            // reported as ResponseReadException.
            ABinaryControllerRequest.decodePayload("<html>proxy error</html>");
            fail("expected ResponseReadException");
        } catch (ResponseReadException expected) {
            // the body is not a payload
        }
    }
}
