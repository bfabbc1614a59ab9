/*
 * Handles a press on an LXR favorite PTT tile. It either joins the call already started from this
 * tile or opens an LXR dial. The id of the last started call decides which: while the
 * call-handling plugin still knows that id, a press joins the call's channel. With no gate
 * configured, the press only shows the dial. With a gate, it resolves the first gate name to a
 * user's SIP contact, starts the call, sends the LXR call data once the call is established, and
 * keeps the new call id so the next press joins it.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple.handler;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;

public class LXRCallFavoritePttHandler extends SipCallFavoritePttHandler {


    public LXRCallFavoritePttHandler(FavoritePttViewController viewController, FavoritePtt favoritePtt) {
        super(viewController, favoritePtt);
    }

    @Override
    public void onFavoritePttPressed() {

        // A null result means no call was started or the last one has ended, so a new call is set
        // up; otherwise the press joins the existing call's channel.
        DynamicCall existsDynamicCall = dgucPlugin.getDynamicCall(lastDynamicCallId);
        if (existsDynamicCall == null) {
            var sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
            // Gives up silently when the SIP bridge plugin is absent or the LXR call feature is
            // not enabled.
            if (sipPlugin == null || !sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.LXR)) return;

            // No gate set: only open the dial, without starting the call
            if (StringUtils.isEmpty(favoritePtt.getLxrGate())) {
                // The dial is opened with the empty gate as it stands, and startCall is never
                // reached in this branch.
                SipCall sipCall = new SipCall(
                        SipCallBridgeController.SIP_CALL_TYPE.LXR
                        , SipCall.SipCallState.ChannelWaiting
                        , new ArrayList<>()
                        , SipCall.Direction.Outgoing
                        , null
                        , new LXRAnalogDialView.LxrCallData(
                        LXRAnalogDialView.LXRType.LXR_CALL,
                        favoritePtt.getLxrGate(),
                        favoritePtt.getLxrResource(),
                        false
                )
                );
                sipPlugin.activateDial(sipCall);
            } else {
                SipCall sipCall = new SipCall(
                        SipCallBridgeController.SIP_CALL_TYPE.LXR
                        , SipCall.SipCallState.ChannelWaiting
                        , new ArrayList<>()
                        , SipCall.Direction.Outgoing
                        , null
                        , new LXRAnalogDialView.LxrCallData(
                        LXRAnalogDialView.LXRType.LXR_CALL,
                        gateContact(favoritePtt.getLxrGate()),
                        favoritePtt.getLxrResource(),
                        false
                )
                );
                sipPlugin.activateDial(sipCall);

                // Set before startCall so that, once the call is established, the LXR call data
                // goes out as an IMS user message.
                sipCall.setOnCallEstablished(() -> {
                    sipPlugin.getController().sendImsUserMsg(sipCall, sipCall.getLxeCallData());
                });

                DynamicCall newSipCall = sipPlugin.getController().startCall(sipCall);

                // startCall can return null, which leaves the stored id unchanged, so the next
                // press tries a new call again.
                if (newSipCall != null) {
                    lastDynamicCallId = newSipCall.getCallId();
                    stopIndividualCallIfNeeded();
                }

            }
        } else {

            joinChannelCall(dgucPlugin.getChannel(existsDynamicCall));
        }
    }

    /** The tile keeps the gate users' names; the call goes to the first gate's SIP contact. */
    private static String gateContact(String gateNames) {
        // Only the first comma-separated name is used, so "Gate A, Gate B" gives "Gate A". A user
        // with exactly that name supplies its sip_contact setting, passed through deSpace. When no
        // user matches, the trimmed name itself is returned.
        String name = gateNames.split(",")[0].trim();
        return Globals.SERVICE.getUserManager().getUsers().stream()
                .filter(u -> name.equals(u.getName()))
                .map(u -> SipCallBridgeController.deSpace(u.getConfigOrDefault("sip_contact", "")))
                .findFirst().orElse(name);
    }
}
