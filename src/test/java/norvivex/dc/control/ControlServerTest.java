/*
 * Starts a fresh server on a free loopback port before each test, stops it afterwards, and sends
 * plain GET requests whose status codes and bodies are compared. The subclass cuts the server's
 * ties to the console, so the snapshot changes only through the handler methods the tests call
 * directly.
 */
package norvivex.dc.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import norvivex.plugins.idividualcall.IndividualCallDirection;
import norvivex.plugins.idividualcall.IndividualCallState;
import norvivex.plugins.idividualcall.TestCalls;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;

/**
 * Drives the control server over loopback HTTP. The hooks that reach the running console are
 * replaced, so only the server's own request handling and call-state tracking run.
 */
class ControlServerTest {

    private static class DetachedControlServer extends ControlServer {
        DetachedControlServer(int port) throws IOException {
            super(port);
        }

        /**
         * No observer is registered, so nothing outside the test changes the call state.
         */
        @Override
        protected void ensureObserverRegistered() {
        }

        @Override
        protected String environmentJson() {
            // Fixed text that the server places after peer and before port in every snapshot, as
            // the expected body in the idle test shows.
            return "\"ptt\":{\"granted\":false,\"requested\":false},\"connected\":false,\"dispatcher\":null";
        }

        @Override
        protected boolean isTetraEnabled() {
            // Both telephony kinds report disabled, so requests with valid numbers reach the
            // disabled errors.
            return false;
        }

        @Override
        protected boolean isLxrEnabled() {
            return false;
        }
    }

    private final HttpClient http = HttpClient.newHttpClient();
    private DetachedControlServer server;
    private int port;

    @BeforeEach
    void start() throws IOException {
        // Port 0 makes the system pick a free port; the probe closes before the server opens that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new DetachedControlServer(port);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> get(String pathAndQuery) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void statusReportsAnIdleSnapshot() throws Exception {
        HttpResponse<String> response = get("/status");

        assertEquals(200, response.statusCode());
        // The whole body is compared, so field order and spacing are part of what is checked.
        assertEquals("{\"ok\":true,\"snapshot\":{\"call\":\"idle\",\"type\":\"none\",\"cause\":null,\"peer\":null,"
                + "\"ptt\":{\"granted\":false,\"requested\":false},\"connected\":false,\"dispatcher\":null,"
                + "\"port\":" + port + "}}", response.body());
    }

    @Test
    void unknownPathIsNotFound() throws Exception {
        assertEquals(404, get("/nothing").statusCode());
    }

    @Test
    void tetraAndLxrNumbersAreCheckedBeforeTheSettings() throws Exception {
        // Only the number is wrong here; this error, and the disabled error for a valid number
        // below, show that numbers are checked before the setting.
        HttpResponse<String> badTetra = get("/tetra?number=16777216");
        assertEquals(400, badTetra.statusCode());
        assertTrue(badTetra.body().contains("invalid TETRA number"), badTetra.body());

        // A valid number with a type gets past the number check and is stopped by the disabled
        // setting.
        HttpResponse<String> tetraOff = get("/tetra?number=4711&type=static_group");
        assertEquals(400, tetraOff.statusCode());
        assertTrue(tetraOff.body().contains("TETRA telephony is disabled"), tetraOff.body());

        HttpResponse<String> badLxr = get("/lxr?gate=G1&number=1234");
        assertEquals(400, badLxr.statusCode());
        // Four digits fail; the message asks for five tone digits.
        assertTrue(badLxr.body().contains("invalid LXR number: expected 5 tone digits"), badLxr.body());

        HttpResponse<String> lxrOff = get("/lxr?gate=G1&number=12345");
        // Only the body is checked for the disabled message; the status code is not asserted.
        assertTrue(lxrOff.body().contains("Analog (LXR) telephony is disabled"), lxrOff.body());
    }

    @Test
    void bridgeCallStatesShowInTheSnapshot() throws Exception {
        // The gate "700" and the "112345" given here appear as the peer's gate and tsc in the
        // snapshot.
        LXRAnalogDialView.LxrCallData data =
                new LXRAnalogDialView.LxrCallData(LXRAnalogDialView.LXRType.LXR_CALL, "700", "112345", false);
        SipCall call = new SipCall(SipCallBridgeController.SIP_CALL_TYPE.LXR, SipCall.SipCallState.ChannelWaiting,
                new ArrayList<>(), SipCall.Direction.Outgoing, null, data);
        // Opening a selective-call session adds the sel_call object, whose status is null until
        // one is reported.
        call.openSelCallSession("112345", 1L);

        server.handleSipStateChange(SipCall.SipCallState.ChannelWaiting, call);
        // An outgoing call in ChannelWaiting is reported as outgoing_ringing with type lxr.
        String waiting = get("/status").body();
        assertTrue(waiting.contains("\"call\":\"outgoing_ringing\",\"type\":\"lxr\",\"cause\":null,"
                + "\"peer\":{\"gate\":\"700\",\"tsc\":\"112345\"},\"sel_call\":{\"tsc\":\"112345\",\"status\":null}"), waiting);

        server.handleSipStateChange(SipCall.SipCallState.Active, call);
        assertTrue(get("/status").body().contains("\"call\":\"active\""));

        server.handleSipStateChange(SipCall.SipCallState.Idle, call);
        // Going idle resets the type to none and records the cause normal.
        assertTrue(get("/status").body().contains("\"call\":\"idle\",\"type\":\"none\",\"cause\":\"normal\""));
    }

    @Test
    void anUnrelatedIndividualCallDoesNotChangeATrackedBridgeCall() throws Exception {
        SipCall call = new SipCall(SipCallBridgeController.SIP_CALL_TYPE.SIP, SipCall.SipCallState.ChannelWaiting,
                new ArrayList<>(), SipCall.Direction.Outgoing, null, "0301234567");
        server.handleSipStateChange(SipCall.SipCallState.ChannelWaiting, call);
        String ringing = get("/status").body();

        // While a bridge call is tracked, individual-call updates in any state leave the snapshot
        // unchanged.
        server.individualCallUpdated(TestCalls.call(null, IndividualCallDirection.Incomming, IndividualCallState.Active));
        assertEquals(ringing, get("/status").body());

        server.handleSipStateChange(SipCall.SipCallState.Active, call);
        String active = get("/status").body();
        server.individualCallUpdated(TestCalls.call(null, IndividualCallDirection.Incomming, IndividualCallState.Idle));
        assertEquals(active, get("/status").body());
        // The tracked bridge call can still be hung up, and the request answers 200.
        assertEquals(200, get("/hangup").statusCode());
    }
}
