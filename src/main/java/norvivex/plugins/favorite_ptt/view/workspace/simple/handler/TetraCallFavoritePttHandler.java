/*
 * Handles a press on a TETRA favorite PTT tile. While the call last started from the tile still
 * exists, the press joins that call's channel; otherwise it validates the tile's address and
 * starts a new outgoing TETRA call. Addressing modes other than TETRA are only dialed when SSB is
 * enabled in the SIP bridge settings. The stored resource has its call-type prefix stripped, is
 * validated for the mode, then formatted and SSI-encoded before the call is built. Each rejected
 * case returns without a call.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple.handler;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.AddressingMode;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.TetraAddressFormatter;

public class TetraCallFavoritePttHandler extends SipCallFavoritePttHandler {

    private static final Logger logger = LoggerFactory.getLogger(TetraCallFavoritePttHandler.class.getName());

    public TetraCallFavoritePttHandler(FavoritePttViewController viewController, FavoritePtt favoritePtt) {
        super(viewController, favoritePtt);
    }

    @Override
    public void onFavoritePttPressed() {
        DynamicCall existsDynamicCall = dgucPlugin.getDynamicCall(lastDynamicCallId);
        if (existsDynamicCall == null) {
            var sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
            // Returns without a log entry when the SIP bridge plugin is missing or TETRA calling
            // is not enabled.
            if (sipPlugin == null || !sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.TETRA)) {
                return;
            }

            AddressingMode mode = favoritePtt.getAddressingMode();
            // Plain TETRA addressing works without SSB; every other mode is refused with a warning
            // when SSB is off.
            if (mode != AddressingMode.TETRA && !NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).isSsbEnabled()) {
                logger.warn("FavoritePtt '{}': SSB disabled, ignoring {} call", favoritePtt.getName(), mode);
                return;
            }
            String resource = TetraAddressFormatter.stripCallTypePrefix(favoritePtt.getSipResource());
            // Validation runs on the prefix-stripped resource, so a prefix alone never makes an
            // address invalid.
            if (!TetraAddressFormatter.isValid(mode, resource)) {
                logger.warn("FavoritePtt '{}': invalid {} address '{}'",
                        favoritePtt.getName(), mode, resource);
                return;
            }
            // Formatting comes before SSI encoding, and both use the tile's mode; the final string
            // is the number the call dials.
            String number = TetraAddressFormatter.format(mode, resource);
            number = TetraAddressFormatter.encodeTetraSsi(mode, number);

            SipCall sipCall = new SipCall(
                    SipCallBridgeController.SIP_CALL_TYPE.TETRA
                    , SipCall.SipCallState.ChannelWaiting
                    , new ArrayList<>()
                    , SipCall.Direction.Outgoing
                    , null
                    , number
            );

            sipPlugin.activateDial(sipCall);

            DynamicCall newSipCall = sipPlugin.getController().startCall(sipCall);

            // Storing the id makes the next press join this call rather than start another; a null
            // result keeps the previous id.
            if (newSipCall != null) {
                lastDynamicCallId = newSipCall.getCallId();
                stopIndividualCallIfNeeded();
            }
        } else {
            joinChannelCall(dgucPlugin.getChannel(existsDynamicCall));
        }
    }
}
