/*
 * Hover-bar call button for one user entry. update records the target user and shows the button
 * only for bridge-configured users of SIP, TETRA, ANALOG or BRIDGE type who are not the current
 * user. It also stays hidden while the current user is in an emergency they may not stop. fire
 * builds an outgoing SipCall of the matching kind, checks that its subsystem is enabled, opens the
 * dial with the call and asks the controller to start it. fire relies on update having set user
 * and userType first.
 */
package norvivex.plugins.sip_bridge;

import java.util.ArrayList;

import javafx.scene.control.Button;

import org.apache.commons.lang.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.UserActionView;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.bridge.ProviderType;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;

public class SipCallActionView  extends Button implements UserActionView {

    private User user;
    private User.UserType userType;
    /**
     * The plugin is looked up once at construction, so the bridge plugin must already be
     * registered; SipBridgePlugin creates this view in onConnected.
     */
    private SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);

    public SipCallActionView() {
        super();
        setId("hoverBarCall");
    }


    @Override
    public void fire() {
        switch (userType) {
            case SIP: {
                // A blocked call returns before any dial or call state is touched.
                if (!sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.SIP)) {
                    return;
                }
                // Outgoing calls start in ChannelWaiting with an empty list. The target is the
                // user's "sip_contact" config, or empty when unset.
                SipCall sipCall = new SipCall(
                        SipCallBridgeController.SIP_CALL_TYPE.SIP,
                        SipCall.SipCallState.ChannelWaiting,
                        new ArrayList<>(),
                        SipCall.Direction.Outgoing,
                        null,
                        user.getConfigOrDefault("sip_contact","")
                );



                // The dial is activated with the call before the controller starts that same
                // object.
                sipPlugin.activateDial(sipCall);
                sipPlugin.getController().startCall(sipCall);
                break;
            }
            case TETRA:
            case BRIDGE:{
                // Only TETRA users and TetraHytera bridge users go through the TETRA bridge. Other bridge users
                // get a regular individual call, and nothing happens when that plugin is missing
                // or disabled.
                if(userType == User.UserType.TETRA || ProviderType.TetraHytera.getValue().equals(BridgePlugin.getUserProvider(user))) {
                    if (!sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.TETRA)) {
                        return;
                    }
                    String tetraSsi = user.getConfig("tetra_ssi");

                    // The TETRA address is "1-" plus the tetra_ssi config, so ssi 2001 gives
                    // "1-2001". Without an ssi, the sip_contact config is used instead.
                    SipCall sipCall = new SipCall(
                            SipCallBridgeController.SIP_CALL_TYPE.TETRA,
                            SipCall.SipCallState.ChannelWaiting,
                            new ArrayList<>(),
                            SipCall.Direction.Outgoing,
                            null,
                            tetraSsi != null ? "1-"+ tetraSsi : user.getConfigOrDefault("sip_contact", "")
                    );
                    sipPlugin.activateDial(sipCall);
                    sipPlugin.getController().startCall(sipCall);
                }else{
                    IndividualCallPlugin individualCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
                    if(individualCallPlugin != null && individualCallPlugin.isEnabled()){
                        individualCallPlugin.getManager().makeOutgoingCall(user, false);
                    }
                }

                break;

            }
            case ANALOG:{
                if (!sipPlugin.ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE.LXR)) {
                    return;
                }
                // The analog target travels inside an LxrCallData of type LXR_CALL, built from the
                // user's sip_contact config.
                SipCall sipCall =  new SipCall(
                    SipCallBridgeController.SIP_CALL_TYPE.LXR,
                    SipCall.SipCallState.ChannelWaiting,
                    new ArrayList<>(),
                    SipCall.Direction.Outgoing,
                    null,
                    new LXRAnalogDialView.LxrCallData(LXRAnalogDialView.LXRType.LXR_CALL, "", user.getConfigOrDefault("sip_contact", ""), false)
                );



                sipPlugin.activateDial(sipCall);
                sipPlugin.getController().startCall(sipCall);
                break;
            }
        }
    }

    @Override
    public void update(User user) {
        this.user = user;
        // A user counts as a bridge user when the "br" config is non-empty; StringUtils.isEmpty
        // treats null as empty.
        boolean isBridgeUser = !StringUtils.isEmpty(this.user.getConfig("br"));

        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        boolean isCurrentUserEmergency = EmergencyPlugin.isCurrentUserEmergency();
        boolean isCurrentUserAllowedStopEmergency = EmergencyPlugin.isCurrentUserAllowedStopEmergency();

        userType = this.user.getUserType();
        // Every condition must hold for the button to show. For example, a current user in an
        // emergency without rights to stop it sees the button hidden for all users.
        boolean visible = user != null && isBridgeUser && ((userType == User.UserType.BRIDGE || userType==User.UserType.SIP || userType==User.UserType.ANALOG || userType== User.UserType.TETRA))
                && currentUser != null
                && currentUser.getId() != user.getId()
                && (!isCurrentUserEmergency || isCurrentUserAllowedStopEmergency);

        setVisible(visible);
    }

    @Override
    public String getLabelText() {
        // TETRA and SIP users get their own label texts, and T_POC gets the lxr_gate text. Every
        // other type, BRIDGE and ANALOG included, falls back to the individual call plugin's
        // "call" text.
        return userType == User.UserType.TETRA
                ? SipBridgePlugin.getResourceByName("tetra_call")
                : userType == User.UserType.SIP
                ? SipBridgePlugin.getResourceByName("sip_call")
                : userType == User.UserType.T_POC
                ? SipBridgePlugin.getResourceByName("lxr_gate")
                : IndividualCallPlugin.getResourceByName("call");
    }

    @Override
    public String getActionCode() {
        return "";
    }

    @Override
    public int getIndex() {
        return 10;
    }

}
