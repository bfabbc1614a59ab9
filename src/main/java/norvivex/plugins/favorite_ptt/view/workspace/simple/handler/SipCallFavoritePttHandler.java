/*
 * Handles a press on a SIP call tile and keeps the id of the call the last press started. Each
 * press first asks the DGUC plugin whether that call still exists; if it does, the user joins its
 * channel instead of dialling again. Otherwise the handler builds an outgoing SIP call to the
 * tile's SIP resource, activates the dial and starts it through the SIP bridge controller. Only
 * when the start returns a call does it keep the new id and end any individual call the user was
 * in. Subclasses share lastDynamicCallId and the two protected helpers.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple.handler;

import java.util.ArrayList;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.SipCall;

/**
 * Press handler of a SIP_CALL tile: calls the tile's number through the SIP bridge, or joins the
 * call of the previous press while it exists. The TETRA and LXR tiles extend it.
 */
public class SipCallFavoritePttHandler {

    protected final FavoritePttViewController viewController;
    protected final FavoritePtt favoritePtt;
    /**
     * Looked up once, when the handler is built, and used on every press.
     */
    protected final DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
    /** The call the last press started. */
    protected String lastDynamicCallId;

    public SipCallFavoritePttHandler(FavoritePttViewController viewController, FavoritePtt favoritePtt) {
        this.viewController = viewController;
        this.favoritePtt = favoritePtt;
    }

    public void onFavoritePttPressed() {
        // A call that has ended is no longer returned, so the press falls through and dials a new
        // call.
        DynamicCall existsDynamicCall = dgucPlugin.getDynamicCall(lastDynamicCallId);
        if (existsDynamicCall != null) {
            joinChannelCall(dgucPlugin.getChannel(existsDynamicCall));
            return;
        }
        SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        // Returns without doing anything when the bridge plugin is absent or
        // ensureCallFeatureEnabled refuses the SIP call type.
        if (sipPlugin == null || !sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.SIP)) {
            return;
        }
        // A new outgoing call with an empty participant list, starting in ChannelWaiting and aimed
        // at the tile's SIP resource.
        SipCall sipCall = new SipCall(SipCallBridgeController.SIP_CALL_TYPE.SIP, SipCall.SipCallState.ChannelWaiting,
                new ArrayList<>(), SipCall.Direction.Outgoing, null, favoritePtt.getSipResource());
        sipPlugin.activateDial(sipCall);
        DynamicCall newSipCall = sipPlugin.getController().startCall(sipCall);
        // A null result means the call did not start, so the user's current individual call is
        // left running.
        if (newSipCall != null) {
            lastDynamicCallId = newSipCall.getCallId();
            stopIndividualCallIfNeeded();
        }
    }

    /** Ends the individual call the user is in, as a call of a tile replaces it. */
    protected void stopIndividualCallIfNeeded() {
        IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        IndividualCallManager manager = callPlugin != null ? callPlugin.getManager() : null;
        // Does nothing when the plugin or manager is missing or no individual call is running.
        if (manager != null && manager.isInCall()) {
            manager.endCall();
        }
    }

    /** Joins the channel of the earlier call, unless the user is in it already. */
    protected void joinChannelCall(Channel channel) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (channel == null || currentUser == null
                || (currentUser.getChannel() != null && currentUser.getChannel().getId() == channel.getId())) {
            return;
        }
        Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).joinChannelIfPossible(channel.getId());
    }
}
