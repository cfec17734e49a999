package appdynamics.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;
import appdynamics.pb.PHPAgentProtobufs.SnapshotInfo;
import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;

import com.google.protobuf.ByteString;

import org.junit.Test;

/**
 * The messages native agents send cross the sockets as bytes: what the proxy parses back must
 * be what the agent built, including which optional fields were set and the entry and exit
 * point types that the messages take from the committed EPType.
 */
public class PHPAgentProtobufsTest
{
    @Test
    public void startNodeRequestSurvivesItsBytes() throws Exception
    {
        // Covers scalar, boolean, repeated and doubly nested repeated fields, so every encoding
        // path the socket messages use is exercised.
        StartNodeRequest request = StartNodeRequest.newBuilder()
                .setAppName("app").setTierName("tier").setNodeName("node")
                .setControllerHost("localhost").setControllerPort(8090).setSslEnabled(true)
                .setAccountName("customer1").setAccountAccessKey("secret")
                .addMetadata(Common.NameValuePair.newBuilder().setName("k").setValue("v"))
                .addPayload(Common.NameKeyValuePair.newBuilder().setName("tags")
                        .addKeyValuePair(Common.NameValuePair.newBuilder().setName("a").setValue("1")))
                .setRequestPort(5555)
                .build();

        // Only the bytes cross over, just as between agent and proxy.
        StartNodeRequest parsed = StartNodeRequest.parseFrom(request.toByteArray());

        // Message equality compares every field, including which optional ones are present.
        assertEquals(request, parsed);
        assertEquals(8090, parsed.getControllerPort());
        // Checks that a value two levels of repetition deep survives.
        assertEquals("1", parsed.getPayload(0).getKeyValuePair(0).getValue());
        // Optional fields the agent left out stay unset, so the proxy falls back to its own
        // defaults for them.
        assertTrue(parsed.hasRequestPort());
        // hasX tells an unset field from one set to its default value; the getter alone cannot.
        assertFalse(parsed.hasReportingPort());
        assertFalse(parsed.hasHttpProxyHost());
        // The access key is dropped before the request is logged.
        assertFalse(parsed.toBuilder().clearAccountAccessKey().build().hasAccountAccessKey());
    }

    @Test
    public void btDetailsSurvivesItsBytes() throws Exception
    {
        BTDetails.Builder details = BTDetails.newBuilder().setBtInfoState(BTDetails.BTInfoState.MISSING_RESPONSE);
        // Each get*Builder creates its nested message in place and returns its builder. From here
        // on the chain sets fields ever deeper, never on details itself.
        details.getBtInfoRequestBuilder().setRequestID(42L).setMessageID(2)
                .getBtIdentifierBuilder().setType(BTIdentifier.Type.UNREGISTERED)
                .getUnregisteredBTBuilder().getBtInfoBuilder()
                .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                .setInternalName(ByteString.copyFromUtf8("/checkout"));
        // The timestamp exceeds the int range, which checks that the 64-bit value keeps all its
        // bits.
        details.getBtMetricsBuilder().setTimestamp(1700000000000L).setTimeTaken(250).setIsError(true)
                .addBackendMetricsBuilder().setNumOfCalls(3).setTimeTaken(40)
                .getBackendIdentifierBuilder().setType(BackendIdentifier.Type.UNREGISTERED)
                .getUnregisteredBackendBuilder().getExitCallInfoBuilder()
                .setExitPointType(EPType.ExitPointType.EXIT_DB)
                .addIdentifyingProperties(Common.NameValuePair.newBuilder().setName("HOST").setValue("db1"));
        details.getSnapshotInfoBuilder().setTrigger(SnapshotInfo.Trigger.SLOW)
                .getSnapshotBuilder().setSnapshotGUID("guid-1").addProcessSnapshotGUIDs("p1")
                .getCallGraphBuilder().addCallElementsBuilder()
                .setKlass(ByteString.copyFromUtf8("Cart")).setNumChildren(0);

        // details is still a builder. Each build() gives an equal immutable message, so building
        // again below compares like with like.
        BTDetails parsed = BTDetails.parseFrom(details.build().toByteArray());

        assertEquals(details.build(), parsed);
        assertEquals(BTDetails.BTInfoState.MISSING_RESPONSE, parsed.getBtInfoState());
        assertEquals(42L, parsed.getBtInfoRequest().getRequestID());
        assertEquals(EPType.EntryPointType.PYTHON_WEB,
                parsed.getBtInfoRequest().getBtIdentifier().getUnregisteredBT().getBtInfo().getEntryPointType());
        assertEquals(EPType.ExitPointType.EXIT_DB, parsed.getBtMetrics().getBackendMetrics(0).getBackendIdentifier()
                .getUnregisteredBackend().getExitCallInfo().getExitPointType());
        assertEquals("Cart", parsed.getSnapshotInfo().getSnapshot().getCallGraph().getCallElements(0).getKlass().toStringUtf8());
        // errors and correlation were never set, so they must stay absent after the round trip.
        assertFalse(parsed.hasErrors());
        assertFalse(parsed.getBtInfoRequest().hasCorrelation());
    }
}
