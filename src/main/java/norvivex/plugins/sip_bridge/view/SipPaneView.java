package norvivex.plugins.sip_bridge.view;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Window;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.component.button.SvgButton;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.SettingsView;
import norvivex.dc.window.settings.SettingsWindowController;
import norvivex.model.User;
import norvivex.plugins.ComparatorUtils;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.data.SipContact;
import norvivex.plugins.sip_bridge.data.SipContactRepository;
import norvivex.plugins.sip_bridge.data.SipHistoryRepository;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;

public class SipPaneView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(SipPaneView.class.getName());

    private final String SVG_CALL = Globals.SVG_BUNDLE.getString("sip_call");
    private final String SVG_CALL_DOWN = Globals.SVG_BUNDLE.getString("sip_call_down");
    private final String SVG_SIP_INFO = Globals.SVG_BUNDLE.getString("sip_info");

    public static double DEF_HEIGHT = 400;

    /* ===== UI */
    // tab buttons. We hold and manage all for simplicity; tabBox holds the active
    // subset (which telephony the user turned on), rebuilt by checkPanelScope().
    private final ToggleButton tbSipDial;
    private final ToggleButton tbLxrDial;
    private final ToggleButton tbTetraDial;
    private final ToggleButton tbRecent;
    private final ToggleGroup tabGroup; // for own selection management (radio exclusivity + re-select)
    private final StackPane tabHolder;

    private final SvgButton callButton;
    private final HBox callButtonRow;

    private final SvgButton lxrCallButton;
    private final SvgButton lxrSendButton;
    private final HBox lxrButtonsBox;

    private final DialView sipDialPane;
    private final LXRAnalogDialView lxrDialPane;
    private final TetraDialView tetraDialPane;

    private final HistoryView recentPane;

    private final HBox infoBox;
    private final Label svgInfoLabel;

    private final HBox tabBox;

    // Listener refs retained so stop()/start() can de/register them without
    // adding duplicates on every start.
    private final ChangeListener<Boolean> tbSipDialSelectedListener;
    private final ChangeListener<Boolean> tbLxrDialSelectedListener;
    private final ChangeListener<Boolean> tbTetraDialSelectedListener;
    private final ChangeListener<Boolean> tbRecentDialSelectedListener;
    private boolean started = false;
    // counts setCallButtonEnable() calls; only the latest one applies its delayed state
    private final AtomicInteger callButtonRequest = new AtomicInteger();

    private Tooltip infoTooltip = null;
    // the role config - shown in the tooltip next to caller id
    private SipRoleEntry roleMain = null;
    private List<SipRoleEntry> roleActive = new ArrayList<>();
    private List<SipRoleEntry> rolePassive = new ArrayList<>();

    private SipContactRepository sipContactRepository;

    private final SipBridgeSettings settings;

    public SipPaneView() {
        this.settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);

        setPrefHeight(DEF_HEIGHT);
        setSpacing(10);
        getStyleClass().add("sipPaneView");
        /* holder for the tab pages, stacked on top of each other */
        tabHolder = new StackPane();
        /* Create Call button and call button row */
        callButton = new SvgButton(SVG_CALL);
        callButton.getStyleClass().add("sip_call_button");
        callButton.setMaxWidth(Double.MAX_VALUE);

        HBox.setHgrow(callButton, Priority.ALWAYS);
        callButtonRow = new HBox(callButton);

        /* On a LXR block there are two buttons - one for call the LXR gate, another for
         * sending data.
         * If LXR gate is not chosen, both the buttons are inactive. */
        lxrCallButton = new SvgButton(SVG_CALL);
        lxrCallButton.getStyleClass().add("sip_call_button");
        lxrCallButton.setText("  " + SipBridgePlugin.getResourceByName("lxr_call"));
        // The send button has no icon, only text.
        lxrSendButton = new SvgButton("");
        lxrSendButton.setText(SipBridgePlugin.getResourceByName("lxr_send"));
        lxrSendButton.getStyleClass().addAll("sip_call_button");
        lxrSendButton.setDisable(true);

        HBox.setHgrow(lxrCallButton, Priority.ALWAYS);
        lxrCallButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lxrSendButton, Priority.ALWAYS);
        lxrSendButton.setMaxWidth(Double.MAX_VALUE);
        lxrButtonsBox = new HBox(lxrCallButton, lxrSendButton);
        lxrButtonsBox.getStyleClass().add("sip_lxr_button_box");
        HBox.setHgrow(lxrButtonsBox, Priority.ALWAYS);

        /* Create Dial pane */
        sipDialPane = new DialView(this::setCallButtonEnable,
                SipCallBridgeController.SIP_CALL_TYPE.SIP);
        sipDialPane.setVisible(false);
        /* Create LXR-block dial panel */
        lxrDialPane = new LXRAnalogDialView(this::setCallButtonEnable);
        lxrDialPane.setVisible(false);
        // The send button state is recomputed whenever the pending-selection flag changes. The
        // update is queued onto the FX thread.
        lxrDialPane.selCallPendingProperty().addListener((obs, was, pending) ->
                Platform.runLater(() -> lxrSendButton.setDisable(lxrSendBlocked())));
        /* Create tetra-block dial panel */
        tetraDialPane = new TetraDialView(this::setCallButtonEnable);
        tetraDialPane.setVisible(false);

        tabHolder.getChildren().add(sipDialPane);
        tabHolder.getChildren().add(lxrDialPane);
        tabHolder.getChildren().add(tetraDialPane);

        /* create panel for recent contacts */
        recentPane = new HistoryView(this::onGetContact);
        recentPane.setVisible(false);
        tabHolder.getChildren().add(recentPane);

        /* tab buttons. We hold and manage all of them; which ones appear in
           tabBox is decided by buildTabRow(), because the user may turn off
           SIP, LXR gate or TETRA - then those tabs must not show. */
        tbSipDial = new ToggleButton(SipBridgePlugin.getResourceByName("dialpad_sip")); tbSipDial.setFocusTraversable(false);
        tbLxrDial = new ToggleButton(SipBridgePlugin.getResourceByName("dialpad_lxr")); tbLxrDial.setFocusTraversable(false);
        tbTetraDial = new ToggleButton(SipBridgePlugin.getResourceByName("dialpad_tetra")); tbTetraDial.setFocusTraversable(false);
        tbRecent = new ToggleButton(SipBridgePlugin.getResourceByName("recent")); tbRecent.setFocusTraversable(false);

        // Listeners switch the visible pane and the button row of the selected tab.
        // Stored as fields so stop() can deregister them.
        tbSipDialSelectedListener = (observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    showPaneOfTab(tbSipDial, sipDialPane);
                    if(newValue) {
                        // activate and focus on Dial panel (otherwise key events go nowhere)
                        sipDialPane.activateDial();
                        // Only one of callButtonRow and lxrButtonsBox is a child at any time. The
                        // chosen row is appended below tabHolder.
                        if (!getChildren().contains(callButtonRow)) {
                            getChildren().remove(lxrButtonsBox);
                            getChildren().add(callButtonRow);
                        }
                        callButton.setVisible(true);
                    }
                });
        tbLxrDialSelectedListener = (observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    showPaneOfTab(tbLxrDial, lxrDialPane);
                    if(newValue) {
                        checkLxrButtons(); // button states first
                        lxrDialPane.activateDial();
                        if (!getChildren().contains(lxrButtonsBox)) {
                            getChildren().remove(callButtonRow);
                            getChildren().add(lxrButtonsBox);
                        }
                    }
                });
        tbTetraDialSelectedListener = (observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    showPaneOfTab(tbTetraDial, tetraDialPane);
                    if(newValue) {
                        // activate and focus on Dial panel (otherwise key events go nowhere)
                        tetraDialPane.activateDial();
                        if (!getChildren().contains(callButtonRow)) {
                            getChildren().remove(lxrButtonsBox);
                            getChildren().add(callButtonRow);
                        }
                        callButton.setVisible(true);
                    }
                });
        tbRecentDialSelectedListener = (observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    showPaneOfTab(tbRecent, recentPane);
                    if(newValue) {
                        // The recent tab keeps the call button row in the layout but hides the
                        // button.
                        getChildren().remove(lxrButtonsBox);
                        if(!getChildren().contains(callButtonRow))
                            getChildren().add(callButtonRow);
                        callButton.setVisible(false);
                    }
                });

        /* the info button at the top-right corner under tab set */
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(SVG_SIP_INFO);
        svgPath.setScaleX(1);
        svgPath.setScaleY(1);
        svgPath.getStyleClass().add("sip_info_svg");
        svgInfoLabel = new Label();
        svgInfoLabel.setGraphic(svgPath);
        svgInfoLabel.getStyleClass().add("sip_info_btn");
        infoBox = new HBox(svgInfoLabel);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        infoBox.getStyleClass().add("sip_info_hbox");
        svgInfoLabel.setOnMouseEntered(this::showTooltip);
        svgInfoLabel.setOnMouseExited(this::hideTooltip);
        svgInfoLabel.setOnMouseClicked(this::goToSipSettings);

        tabBox = new HBox();
        buildTabRow(); // initial row from settings; rebuilt when the scope changes
        tabBox.setMaxWidth(Region.USE_PREF_SIZE); // centred, as wide as its whole labels
        /* info label top-right corner under tabButtons */
        StackPane sp = new StackPane(infoBox, tabBox);
        sp.getStyleClass().add("sip_tab_box");
        getChildren().addAll(sp, tabHolder, callButtonRow);

        /* make it a radio group => when the selection gets cleared, the previous tab
         * is selected again if it is still in the row, otherwise the first tab. */
        tabGroup = new ToggleGroup();
        // These are the same four tabs buildTabRow() places in the row.
        tabGroup.getToggles().addAll(tbSipDial, tbTetraDial, tbLxrDial, tbRecent);
        // This makes the group act like radio buttons that never end up empty. Clicking the
        // selected tab clears the selection, and this re-selects it. If the tab was removed from
        // the row by checkPanelScope(), the first remaining tab is opened instead.
        tabGroup.selectedToggleProperty().addListener((obs, oldT, newT) -> {
            if (newT != null) return;                    // a tab is selected
            if (oldT instanceof ToggleButton ob
                    && tabBox.getChildren().contains(ob)) {
                ob.setSelected(true);                    // re-select the previous tab
            } else {
                openFirstTab();                          // previous tab was removed by scope
            }
        });

        /* register the tab listeners and start the dial panes */
        start();

        /* open the first active tab => this also activates its dial pane */
        openFirstTab();
    }


    /**
     * Both LXR buttons are set from the gate user state. At most one of them is enabled: call
     * while the gate user is not ready, send once it is ready and the selection allows it.
     */
    public void checkLxrButtons() {
        Platform.runLater(() -> {
            // The readiness check runs first, so the isLxrGateUserReady() reads below see the
            // current state.
            lxrDialPane.lxrGateUserReadyTest();
            // An invisible LXR panel means its tab is not selected, so neither button may act.
            if(!lxrDialPane.isVisible()) { // => it is not active mode panel
                lxrCallButton.setDisable(true);
                lxrSendButton.setDisable(true);
                return;
            }
            if(StringUtil.isEmpty(lxrDialPane.getLxrGateUser())) {
                // no LXR gate user chosen
                lxrCallButton.setDisable(true);
                lxrSendButton.setDisable(true);
                lxrDialPane.updateLxrState(-1);
            } else if(lxrDialPane.isLxrGateUserReady()) {
                // gate user ready => call button inactive, send button depends on the selection
                lxrCallButton.setDisable(true);
                lxrSendButton.setDisable(lxrSendBlocked());
            } else {
                // gate user not ready => send button inactive, call button active
                lxrCallButton.setDisable(false);
                lxrSendButton.setDisable(true);
            }
        });
    }

    /**
     * The lxrSendButton disable state.
     * @return true, if sending is not allowed
     */
    private boolean lxrSendBlocked() {
        return lxrDialPane.isSelCallPending() || !lxrDialPane.isVisible()
                || StringUtil.isEmpty(lxrDialPane.getLxrGateUser())
                || !lxrDialPane.isLxrGateUserReady();
    }

    public void setRoleConfig(SipRoleEntry main, List<SipRoleEntry> active, List<SipRoleEntry> passive) {
        roleMain = main;
        // Null lists are stored as empty lists, so showTooltip() can call isEmpty() without null
        // checks. roleMain itself may stay null.
        roleActive = active != null ? active : new ArrayList<>();
        rolePassive = passive != null ? passive : new ArrayList<>();
    }

    public void setCallState(SipCall call) {
    }

    /**
     * Hide the tooltip when the pointer leaves the info sign
     */
    private void hideTooltip(MouseEvent mouseEvent) {
        if(infoTooltip != null) infoTooltip.hide();
        // The reference is cleared so the next hover builds a new tooltip.
        infoTooltip = null;
    }

    /**
     * Show tooltip view at hovering over info sign
     */
    private void showTooltip(MouseEvent mouseEvent) {
        // Without a current user no tooltip is shown.
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if(currentUser == null) return;
        String displayName = currentUser.getConfigOrDefault("sip_display_name", currentUser.getName());
        String callerId = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class)
                .getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY);

        // A per-user "sip_caller_id" config overrides the caller id from the application settings.
        callerId = currentUser.getConfigOrDefault("sip_caller_id", callerId);

        // Any tooltip still showing is hidden first, so only one info tooltip is on screen at a
        // time.
        if(infoTooltip != null && infoTooltip.isShowing()){ infoTooltip.hide(); }
        infoTooltip = new Tooltip();
        /* paired labels: Display name and Caller ID */
        Label lblDN = new Label(SipBridgePlugin.getResourceByName("hint_display_name"));
        lblDN.getStyleClass().add("hint_label");
        lblDN.setMouseTransparent(true);
        Label txtDN = new Label(displayName);
        txtDN.getStyleClass().add("hint_text");
        txtDN.setMouseTransparent(true);
        Label lblCI = new Label(SipBridgePlugin.getResourceByName("hint_caller_id"));
        lblCI.getStyleClass().add("hint_label");
        lblCI.setMouseTransparent(true);
        Label txtCI = new Label(callerId);
        txtCI.getStyleClass().add("hint_text");
        txtCI.setMouseTransparent(true);
        /* with a role config having an outbound phone and inbound lines, the caller id
         * is dimmed (half transparent) */
        boolean callerIdDimmed = roleMain != null && !roleMain.phone().isEmpty()
                && (!roleActive.isEmpty() || !rolePassive.isEmpty());
        if(callerIdDimmed) { lblCI.setOpacity(0.5); txtCI.setOpacity(0.5); }

        /* stack them in a VBox and to the container */
        VBox tt = new VBox(lblDN, txtDN, lblCI, txtCI);
        if(roleMain != null && !roleMain.phone().isEmpty()) { // => the outbound route
            Label lblOutbound = new Label(SipBridgePlugin.getResourceByName("hint_outbound") + ":");
            lblOutbound.getStyleClass().add("hint_label");
            lblOutbound.setMouseTransparent(true);
            Label txtOutbound = new Label(roleMain.name().isEmpty()
                    ? roleMain.phone() : roleMain.name() + ": " + roleMain.phone());
            txtOutbound.getStyleClass().add("hint_text");
            txtOutbound.setMouseTransparent(true);
            tt.getChildren().addAll(lblOutbound, txtOutbound);
        }
        if(!roleActive.isEmpty()) {
            Label lblActive = new Label(SipBridgePlugin.getResourceByName("hint_inbound_active") + ":");
            lblActive.getStyleClass().add("hint_label");
            lblActive.setMouseTransparent(true);
            tt.getChildren().add(lblActive);
            /* names may be numeric - natural order 2,10,100 instead of pure text order */
            List<SipRoleEntry> sortedActive = roleActive.stream()
                    .sorted((a, b) -> ComparatorUtils.naturalCompare(a.name(), b.name())).toList();
            for(int i = 0; i < sortedActive.size(); i++) {
                SipRoleEntry e = sortedActive.get(i);
                Label row = new Label((i + 1) + ". " + e.name() + ": " + e.phone());
                row.getStyleClass().add("hint_text");
                row.setMouseTransparent(true);
                tt.getChildren().add(row);
            }
        }
        if(!rolePassive.isEmpty()) {
            Label lblPassive = new Label(SipBridgePlugin.getResourceByName("hint_inbound_passive") + ":");
            lblPassive.getStyleClass().add("hint_label");
            lblPassive.setMouseTransparent(true);
            tt.getChildren().add(lblPassive);
            List<SipRoleEntry> sortedPassive = rolePassive.stream()
                    .sorted((a, b) -> ComparatorUtils.naturalCompare(a.name(), b.name())).toList();
            for(int i = 0; i < sortedPassive.size(); i++) {
                SipRoleEntry e = sortedPassive.get(i);
                Label row = new Label((i + 1) + ". " + e.name() + ": " + e.phone());
                row.getStyleClass().add("hint_text");
                row.setMouseTransparent(true);
                tt.getChildren().add(row);
            }
        }
        tt.setOnMouseExited(event -> infoTooltip.hide());
        tt.getStyleClass().add("hint_back");
        tt.setOnMouseClicked(this::goToSipSettings);

        /* set tooltip content and show it */
        infoTooltip.setGraphic(tt);
        infoTooltip.getStyleClass().add("hint_back");
        infoTooltip.setHideOnEscape(true);

        // Screen position is window origin + scene offset inside the window + label position in
        // the scene. For example, a window at x=100, a scene inset of 8 and a label at scene x=300
        // give x=408. The height of infoBox is added to y so the tooltip opens just below the info
        // row.
        Window window = infoBox.getScene().getWindow();
        double x = window.getX() + svgInfoLabel.localToScene(0, 0).getX()
                + svgInfoLabel.getScene().getX();
        double y = window.getY() + svgInfoLabel.localToScene(0, 0).getY()
                + svgInfoLabel.getScene().getY();
        // info window with manually set position
        infoTooltip.show(window, x, y + infoBox.getHeight());
    }

    public void onGetContact(SipContact contact) {
        // A contact picked from the recent list always goes to the SIP dial panel, and only if the
        // SIP tab exists.
        if(openTab(tbSipDial)) sipDialPane.setSipContact(contact);
    }

    /**
     * Show the pane only while its tab is selected.
     * @param tab
     * @param node
     */
    private void showPaneOfTab(ToggleButton tab, Node node){
        node.setVisible(tab.isSelected());
    }

    public void setOnCallButtonAction(BiConsumer<SipCallBridgeController.SIP_CALL_TYPE, Object> callButtonAction){
        // The number is taken from whichever dial panel is visible, with SIP checked before TETRA.
        // Spaces are stripped by deSpace before the number is handed on.
        callButton.setOnAction(event -> {
            if(sipDialPane.isVisible())
                callButtonAction.accept(SipCallBridgeController.SIP_CALL_TYPE.SIP,
                        SipCallBridgeController.deSpace(sipDialPane.getDialnumber()));
            else if(tetraDialPane.isVisible())
                callButtonAction.accept(SipCallBridgeController.SIP_CALL_TYPE.TETRA,
                        SipCallBridgeController.deSpace(tetraDialPane.getDialnumber()));
            else
                logger.error("It's unknown visible dial panel. i can't get call number.");
            });
        lxrCallButton.setOnAction(event -> {
            // The last argument is true for the call button and false for the send button.
            // Otherwise both pass the same call type, gate user and de-spaced number.
            callButtonAction.accept(SipCallBridgeController.SIP_CALL_TYPE.LXR,
                    new LXRAnalogDialView.LxrCallData(lxrDialPane.getCallType(),
                            lxrDialPane.getLxrGateUser(),
                            SipCallBridgeController.deSpace(lxrDialPane.getDialnumber()), true));
        });
        lxrSendButton.setOnAction(event -> {
            callButtonAction.accept(SipCallBridgeController.SIP_CALL_TYPE.LXR,
                    new LXRAnalogDialView.LxrCallData(lxrDialPane.getCallType(),
                            lxrDialPane.getLxrGateUser(),
                            SipCallBridgeController.deSpace(lxrDialPane.getDialnumber()), false));
        });
    }

    /**
     * Disabling takes effect at once, so the button cannot be pressed during the wait. The final
     * state, enabled or not, is applied only after a 500 ms delay, so a quick enable/disable
     * sequence ends in the state of the latest call.
     */
    private void setCallButtonEnable(boolean enable) {
        final int request = callButtonRequest.incrementAndGet();
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) { /* NOP */ }

            Platform.runLater(() -> {
                if (request == callButtonRequest.get()) callButton.setDisable(!enable);
            });
        }).start();
        if(!enable) callButton.setDisable(true);
    }

    public void setContactsRepository(SipContactRepository contactRepository) {
        this.sipContactRepository = contactRepository;
    }

    public void setHistoryRepositiry(SipHistoryRepository historyRepository) {
        recentPane.setRecentItems(historyRepository.getAll());
    }
    public LXRAnalogDialView getLxrDialPane() { return lxrDialPane; }

    /**
     * Open the tab matching the call type and put the call data into its dial panel.
     *
     * @param call
     */
    public void activateDial(SipCall call) {
        // Calls without a type, and unknown types, are ignored. For LXR, the button states are
        // refreshed before the call data is put in.
        if(call != null && call.getCallType() != null) {
            if (call.getCallType() == SipCallBridgeController.SIP_CALL_TYPE.SIP) {
                if(openTab(tbSipDial)) sipDialPane.putCallData(call);
            } else if (call.getCallType() == SipCallBridgeController.SIP_CALL_TYPE.LXR) {
                if(openTab(tbLxrDial)) {
                    checkLxrButtons();
                    lxrDialPane.putCallData(call);
                }
            } else if (call.getCallType() == SipCallBridgeController.SIP_CALL_TYPE.TETRA) {
                if(openTab(tbTetraDial)) tetraDialPane.putCallData(call);
            }
        }
    }

    /**
     * Rebuild the tab row for the telephonies that are currently enabled, re-initialise
     * the TETRA panel, hide the panels of disabled telephonies and keep a tab selected.
     */
    public void checkPanelScope() {
        /* SIP, TETRA and LXR tabs may have been switched on or off since
           the last activation - (re)build the row of only the active telephonies */
        buildTabRow();

        // The TETRA panel is re-initialised only while TETRA is enabled. Otherwise it is just
        // hidden.
        if(settings.isTetraEnabled()) tetraDialPane.reInit();
        else tetraDialPane.setVisible(false);
        if(!settings.isLxrEnabled()) lxrDialPane.setVisible(false);
        if(!settings.isSipEnabled()) sipDialPane.setVisible(false);

        /* deselect tabs removed from the row and make sure one tab stays selected */
        for (ToggleButton t : new ToggleButton[]{tbSipDial, tbTetraDial, tbLxrDial}) {
            if (!tabBox.getChildren().contains(t)) t.setSelected(false);
        }
        // This is a fallback so a tab is always selected after a scope change. openFirstTab()
        // always finds tbRecent, because it is always in the row.
        if (tabGroup.getSelectedToggle() == null) openFirstTab();
    }

    /**
     * (Re)build the tab row to contain only the telephonies the user still has
     * switched on, in the fixed order SIP, TETRA, LXR, RECENT. The recent tab is
     * always present.
     */
    private void buildTabRow() {
        // The row is cleared and refilled on every call, so calling this repeatedly never adds
        // duplicate tabs. The order is SIP, TETRA, LXR, recent.
        tabBox.getChildren().clear();
        if (settings.isSipEnabled()) tabBox.getChildren().add(tbSipDial);
        if (settings.isTetraEnabled()) tabBox.getChildren().add(tbTetraDial);
        if (settings.isLxrEnabled()) tabBox.getChildren().add(tbLxrDial);
        tabBox.getChildren().add(tbRecent);
    }

    /**
     * Select the first tab in the tab row.
     */
    private void openFirstTab() {
        for (Node n : tabBox.getChildren()) {
            if (n instanceof ToggleButton tb) {
                tb.setSelected(true);
                return;
            }
        }
    }

    /**
     * Select the given tab if it is in the tab row.
     * @param cTab the tab to select
     * @return false, if the tab is not in the row
     */
    private boolean openTab(ToggleButton cTab) {
        // A tab that is not in the row belongs to a telephony turned off in the settings. Callers
        // get false and skip putting data into the hidden dial panel.
        if (!tabBox.getChildren().contains(cTab)) {
            // telephony switched off by the user scope - no such tab, no such dial panel.
            logger.warn("Dialpad has no {} tab - that telephony is switched off in the SIP settings",
                    cTab.getText());
            return false;
        }
        cTab.setSelected(true);
        return true;
    }

    /**
     * Open SIP BS configuration from the tooltip
     * @param e
     */
    private void goToSipSettings(MouseEvent e) {
        SettingsView settingsView = SettingsWindowController.show();
        // The SIP bridge page is selected in the settings window, and the tooltip is hidden so it
        // does not stay over the window.
        settingsView.select(SipBridgeSettingsPresenter.class.getName());
        if(infoTooltip != null) infoTooltip.hide();
    }

    /**
     * Start the dial panels and register the tab listeners.
     */
    public void start() {
        // Guarded by the started flag so repeated calls do not start the panels again or add the
        // listeners twice.
        if(started) return;
        started = true;
        sipDialPane.start();
        tetraDialPane.start();
        lxrDialPane.start();
        tbSipDial.selectedProperty().addListener(tbSipDialSelectedListener);
        tbLxrDial.selectedProperty().addListener(tbLxrDialSelectedListener);
        tbTetraDial.selectedProperty().addListener(tbTetraDialSelectedListener);
        tbRecent.selectedProperty().addListener(tbRecentDialSelectedListener);
    }

    /**
     * Stop the dial panels and deregister the tab listeners.
     */
    public void stop() {
        // Guarded by the started flag, so stop() without a prior start() does nothing.
        if(!started) return;
        started = false;
        sipDialPane.stop();
        tetraDialPane.stop();
        lxrDialPane.stop();
        tbSipDial.selectedProperty().removeListener(tbSipDialSelectedListener);
        tbLxrDial.selectedProperty().removeListener(tbLxrDialSelectedListener);
        tbTetraDial.selectedProperty().removeListener(tbTetraDialSelectedListener);
        tbRecent.selectedProperty().removeListener(tbRecentDialSelectedListener);
    }


}
