package norvivex.plugins.sip_bridge.model;

import norvivex.model.User;

/**
 * A user taking part in a SIP call together with the SIP state of its leg.
 */
public class SipUserFacade {

    private final User user;
    private SipUserState sipState;

    public SipUserFacade(User user) {
        this(user, SipUserState.New);
    }

    public SipUserFacade(User user, SipUserState sipState) {
        this.user = user;
        this.sipState = sipState;
    }

    public User getUser() {
        return user;
    }

    public int getId() {
        return user.getId();
    }

    public SipUserState getSipState() {
        return sipState;
    }

    public void setSipState(SipUserState sipState) {
        this.sipState = sipState;
    }
}
