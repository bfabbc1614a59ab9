/*
 * Builds the push-to-talk bar: a wide PTT button plus toggles that switch between a user/call list
 * and a SIP dial pad, an emergency button, a broadcast checkbox and an encryption button. Mouse
 * and touch presses go to the gong controller, and event filters drop them whenever the PTT
 * manager refuses a request. The Activity callbacks must run in pairs: onCreate and onDestroy add
 * and remove the stage-focus listener, and onStart and onStop register and unregister with the
 * Ptt, event bus, user manager and plugins. Listener callbacks restyle the button through its
 * style-class list, and the talker display is throttled by LAST_TALKING_DELAY.
 */
package norvivex.dc.ptt;

import com.google.common.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.Activity;
import norvivex.dc.MainWindowController;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.SettingsUpdatedEvent;
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton;
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexToggleButton;
import norvivex.model.Channel;
import norvivex.model.OnUserChangeListener;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.plugins.idividualcall.IndividualCall;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallObserver;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.select_to_ptt.SelectToPttPlugin;
import norvivex.plugins.select_to_ptt.SelectToPttPluginListener;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.talking_user.TalkingUserChangeListener;
import norvivex.plugins.talking_user.TalkingUserPlugin;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.service.EmergencySettings;
import norvivex.service.NorvivexService;

public class PttComponent extends HBox
	implements Activity, Ptt.OnPttChangeListener, OnUserChangeListener, ChannelServiceListener, SelectToPttPluginListener, TalkingUserChangeListener,
			   IndividualCallObserver, EmergencyPlugin.OnEmergencyButtonCountdownListener {

	/**
	 * Milliseconds a shown talker/channel pair is kept before a newer pair replaces it; also the
	 * sleep of the delayed redraw thread in onTalkingUserChanged.
	 */
	public static final int LAST_TALKING_DELAY = 700;
	private static final Logger logger = LoggerFactory.getLogger(PttComponent.class.getName());
	/**
	 * Only the minute and second fields are printed, so the select-to-PTT countdown never shows
	 * hours.
	 */
	private static final SimpleDateFormat timeLeftFormat = new SimpleDateFormat("mm:ss");

	/**
	 * Fetched once at construction; the event filters and the focus listener ask it whether PTT
	 * may be requested.
	 */
	private final NorvivexService.PttManager mPttManager = Globals.SERVICE.getPttManager();

	/**
	 * Stage focus listener added in onCreate and removed in onDestroy; see its body in the
	 * constructor.
	 */
	private final ChangeListener<Boolean> releasePttListener;
	private final Label pttLabel;
	private final Label selectToPttLabel;
	private final Label talkingUserLabel;
	private final Label talkingGroupLabel;
	public final HBox fakeTabDial;
	final SipBridgePlugin sipBridgePlugin;

	private final HBox pttHBox;

	private MainWindowController mainWindowController;

	/**
	 * The PTT button's own style-class list, so adding or removing "ptt_granted", "ptt_rejected"
	 * or "ptt_requested" here restyles the button directly.
	 */
	final ObservableList<String> mPttStyleClass;
	public final Ptt mPtt;
	public final Button uiPttButton;
	public final StackPane talkingUserLabelBox;

	public final PttUserList uiPttUserList;
	public final NorvivexToggleButton uiBCToggleButton;
	public final NorvivexToggleButton uiBridgeSipToggleButton;
	public final PttEmergency pttEmergency;
	public final PttEncryptionButton pttEncryptionButton;
	public final VBox pttBox;
	public final HBox broadcastPttBox;
	public final CheckBox broadcastPttCheckBox;

	private final NorvivexButton myCallsButton = new NorvivexButton();
	/**
	 * Time of the last showWhoIsTalking call, compared with LAST_TALKING_DELAY to decide between
	 * showing a talker at once or deferring.
	 */
	private volatile long lastTalkTime = 0;
	/**
	 * True while one deferred redraw thread is pending; prevents a second thread from being
	 * started inside the same delay window.
	 */
	private volatile boolean redrawWaiting = false;
	/**
	 * lastUserText and lastGroupText hold what the labels currently show, while newUserText and
	 * newGroupText hold the pending texts that showWhoIsTalking copies over.
	 */
	private volatile String lastUserText = "";
	private volatile String lastGroupText = "";
	private volatile String newUserText = "";
	private volatile String newGroupText = "";
	/**
	 * Seconds left in the emergency countdown; set by onCountDown and lowered by updateCounter on
	 * the FX thread.
	 */
	private Integer counter = 0;

	/**
	 * Shared by both toggles' selected properties, and run on demand by checkIfSipPluginEnabled.
	 */
	private InvalidationListener styleBind;
	private PseudoClass PSEUDO_DIAL = PseudoClass.getPseudoClass("dial");
	private PseudoClass PSEUDO_SIP = PseudoClass.getPseudoClass("sip");

	/**
	 * True while either the BC toggle or the SIP toggle is selected; kept current by styleBind.
	 */
	public BooleanProperty isOpened = new SimpleBooleanProperty(false);
	/**
	 * USERS while the BC toggle is selected, CHANNELS otherwise; kept current by styleBind.
	 */
	public ObjectProperty<OpenTabEnum> openTap = new SimpleObjectProperty<>(OpenTabEnum.CHANNELS);

	public PttComponent(MainWindowController mainWindowController, ResourceBundle rb) {
		setPickOnBounds(false);
		this.mainWindowController = mainWindowController;
		getStyleClass().add("padUserGroupSelectorPushToTalk");

		uiPttButton = new Button();
		uiPttButton.getStyleClass().addAll("buttonPushToTalkBig", "ptt-button");
		uiPttButton.setPrefWidth(1000);

		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

		// With user config no_ptt_btn set to "1", the button starts styled and labelled as
		// disabled; checkNoPttFlag re-evaluates this later using call state as well.
		if (currentUser.getConfigOrDefault("no_ptt_btn", "0").equals("1")) {
			uiPttButton.getStyleClass().add("no_ptt_btn");
			pttLabel = new Label(Globals.getLocalisedString("ptt_is_disabled"));
		} else {
			pttLabel = new Label(Globals.getLocalisedString("ptt"));
		}
		pttLabel.setPickOnBounds(false);
		pttLabel.setId("pttButtonPrimaryLabel");

		broadcastPttCheckBox = new CheckBox(rb.getString("broadcast_ptt"));

		broadcastPttBox = new HBox(broadcastPttCheckBox);
		broadcastPttBox.getStyleClass().add("broadcastPttBox");

		pttEncryptionButton = new PttEncryptionButton();
		StackPane.setAlignment(pttEncryptionButton, Pos.CENTER_RIGHT);

		selectToPttLabel = new Label();
		selectToPttLabel.getStyleClass().add("selectToPttTimeLeftLabel");
		selectToPttLabel.setPickOnBounds(false);
		selectToPttLabel.setVisible(true);
		HBox selectToPttLabelBox = new HBox(selectToPttLabel);
		selectToPttLabelBox.setPickOnBounds(false);
		selectToPttLabelBox.setAlignment(Pos.TOP_CENTER);
		selectToPttLabelBox.setPadding(new Insets(7, 0, 0, 0));

		talkingUserLabel = new Label();
		talkingGroupLabel = new Label();
		talkingUserLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
		talkingUserLabel.setPickOnBounds(false);
		talkingUserLabel.setWrapText(false);
		talkingUserLabel.setMouseTransparent(true);
		talkingUserLabel.setAlignment(Pos.BOTTOM_RIGHT);
		talkingGroupLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
		talkingGroupLabel.setPickOnBounds(false);
		talkingGroupLabel.setWrapText(false);
		talkingGroupLabel.setMouseTransparent(true);
		talkingGroupLabel.setAlignment(Pos.BOTTOM_LEFT);

		HBox botContainer = new HBox(talkingGroupLabel, talkingUserLabel);
		botContainer.setId("talkingUserPttContainer");

		talkingUserLabelBox = new StackPane(botContainer);
		talkingUserLabelBox.getStyleClass().add("talkingUserPttButtonBox");
		talkingUserLabelBox.setPickOnBounds(false);
		talkingUserLabelBox.setVisible(true);
		StackPane.setAlignment(botContainer, Pos.BOTTOM_CENTER);

		botContainer.widthProperty().addListener(e -> {
			// keep both labels as wide as the container
			talkingUserLabel.setMaxWidth(botContainer.getWidth());
			talkingGroupLabel.setMaxWidth(botContainer.getWidth());

			talkingUserLabel.setPrefWidth(botContainer.getWidth());
			talkingGroupLabel.setPrefWidth(botContainer.getWidth());
		});

		StackPane pttButtonGraphic = new StackPane(pttLabel, talkingUserLabelBox);
		StackPane.setAlignment(pttLabel, Pos.CENTER);
		StackPane.setAlignment(talkingUserLabelBox, Pos.BOTTOM_CENTER);

		uiPttButton.setGraphic(pttButtonGraphic);
		// The label's fill changes with the button's style classes, and the encryption button
		// copies it so both stay visually matched.
		pttLabel.textFillProperty().addListener((InvalidationListener)observable -> pttEncryptionButton.updateFill(pttLabel.getTextFill()));

		StackPane stackPane = new StackPane();
		stackPane.setId("PttButtomStackPane");
		stackPane.setAlignment(Pos.CENTER_RIGHT);
		// Later children are drawn on top, so the encryption button and the select-to-PTT label
		// overlay the PTT button.
		stackPane.getChildren().addAll(uiPttButton, pttEncryptionButton, selectToPttLabelBox);

		HBox.setHgrow(stackPane, Priority.ALWAYS);

		pttHBox = new HBox(stackPane);
		pttHBox.getStyleClass().add("ptt-but-container");
		pttHBox.setSpacing(5);
		pttHBox.prefWidth(1000);

		// Mouse and touch each report press and release to GONG_CONTROLLER; the filters below
		// decide which of these handlers can run.
		uiPttButton.setOnMousePressed(e -> Globals.GONG_CONTROLLER.onPttPressed());
		uiPttButton.setOnMouseReleased(e -> Globals.GONG_CONTROLLER.onPttReleased());
		uiPttButton.setOnTouchPressed(e -> Globals.GONG_CONTROLLER.onPttPressed());
		uiPttButton.setOnTouchReleased(e -> Globals.GONG_CONTROLLER.onPttReleased());
		// Filters run before handlers. Consuming every mouse event while PTT cannot be requested
		// blocks the press, and consuming synthesized mouse events (JavaFX creates them from
		// touches) stops one touch from calling onPttPressed twice.
		uiPttButton.addEventFilter(MouseEvent.ANY, event -> {
			if (!mPttManager.canRequestOrTogglePtt() || event.isSynthesized())
				event.consume();
		});
		// Touch events are dropped only when the PTT manager cannot request or toggle PTT.
		uiPttButton.addEventFilter(TouchEvent.ANY, event -> {
			if (!mPttManager.canRequestOrTogglePtt())
				event.consume();
		});

		uiPttButton.getStyleClass().add("wide");
		uiPttUserList = new PttUserList(this, rb);
		// Binding managed to visible makes a hidden node take no layout space; the same pattern is
		// used for the toggles, calls button and pttBox.
		uiPttUserList.managedProperty().bind(uiPttUserList.visibleProperty());
		// getButtonPane and getDial are called on this plugin later in the constructor.
		sipBridgePlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);

		uiBCToggleButton = new NorvivexToggleButton(false, true, "", Globals.SVG_BUNDLE.getString("icon_make_call_button"));
		uiBCToggleButton.getStyleClass().addAll("makeDynamicGroupButton", "dial");
		uiBCToggleButton.setPickOnBounds(false);
		HBox.setHgrow(uiBCToggleButton, Priority.ALWAYS);
		uiBCToggleButton.setOnAction(e -> PttComponent.this.clickBcBut());
		uiBCToggleButton.managedProperty().bind(uiBCToggleButton.visibleProperty());

		uiBridgeSipToggleButton = new NorvivexToggleButton(false, true, "", Globals.SVG_BUNDLE.getString("makeBridgeSipButtonIcon"));
		uiBridgeSipToggleButton.getStyleClass().addAll("makeDynamicGroupButton", "sip");
		uiBridgeSipToggleButton.setOnAction(e -> PttComponent.this.clickSipBut(e));
		uiBridgeSipToggleButton.setPickOnBounds(false);
		HBox.setHgrow(uiBridgeSipToggleButton, Priority.ALWAYS);
		uiBridgeSipToggleButton.managedProperty().bind(uiBridgeSipToggleButton.visibleProperty());

		fakeTabDial = new HBox(uiBCToggleButton, uiBridgeSipToggleButton);
		fakeTabDial.setSpacing(8);
		fakeTabDial.setPickOnBounds(false);
		HBox.setHgrow(fakeTabDial, Priority.ALWAYS);
		fakeTabDial.setId("fakeTabDial");

		myCallsButton.setIconSVG(Globals.SVG_BUNDLE.getString("mini_call_panel_button_icon"));
		myCallsButton.setId("myCallsButton");
		myCallsButton.managedProperty().bind(myCallsButton.visibleProperty());

		// setSelected does not fire the toggle's onAction, so clickBcBut is called explicitly to
		// deselect SIP and activate the list.
		myCallsButton.setOnMouseClicked(e -> {
			uiPttUserList.switchToMyCalls();
			uiBCToggleButton.setSelected(true);
			clickBcBut();
		});

		// Recomputed whenever the temporary channel count or the BC selection changes;
		// showCallsInPan is read once here and not tracked.
		final boolean showCallsInPan = Globals.isShowCallsInPan();
		myCallsButton.visibleProperty().bind(Bindings.createBooleanBinding(() -> BottomBarCallsVisibility.isMiniButtonVisible(showCallsInPan,
				uiPttUserList.tempChannelsCountProperty().get(), uiBCToggleButton.isSelected()), uiPttUserList.tempChannelsCountProperty(),
				uiBCToggleButton.selectedProperty()));

		pttEmergency = new PttEmergency(this);

		pttBox = new VBox();
		pttBox.setId("pttBox");
		pttBox.setAlignment(Pos.TOP_CENTER);
		pttBox.managedProperty().bind(pttBox.visibleProperty());
		HBox.setHgrow(pttBox, Priority.ALWAYS);

		// Outside TRodon both toggles are hidden and deselected and fakeTabDial is left out of
		// pttBox; with TRodon, fakeTabDial sits between the user list and the PTT row.
		if (!ApplicationTypeUtil.isTRodon()) {
			setMinHeight(84);
			uiBCToggleButton.setVisible(false);
			uiBCToggleButton.setSelected(false);
			uiBridgeSipToggleButton.setVisible(false);
			uiBridgeSipToggleButton.setSelected(false);

			uiPttUserList.setVisible(false);
			// With the BC toggle deselected this deactivates the user list.
			setBCPanelVisible(false);

			pttBox.getChildren().addAll(sipBridgePlugin.getButtonPane(), myCallsButton, sipBridgePlugin.getDial(), uiPttUserList, pttHBox);
		} else {
			setMinHeight(84);
			pttBox.getChildren().addAll(sipBridgePlugin.getButtonPane(), myCallsButton, sipBridgePlugin.getDial(), uiPttUserList, fakeTabDial, pttHBox);
		}

		// From here on the list's visibility follows the BC toggle only; calling setVisible on a
		// bound property throws.
		uiPttUserList.visibleProperty().bind(uiBCToggleButton.selectedProperty());

		// Places or hides the emergency button in the PTT row according to the emergency settings.
		emergencyButtonChack();

		EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
		// Emergency is allowed when user config allow_em is "1" (its default) and the emergency
		// mode setting is not "0"; the PTT button then turns narrow to leave room.
		if (currentUser.getConfigOrDefault("allow_em", "1").equals("1") &&
				!"0".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey()))) {
			uiPttButton.getStyleClass().remove("wide");
			uiPttButton.getStyleClass().add("narrow");
			pttEmergency.getStyleClass().remove("disabled");
			pttEmergency.getStyleClass().add("enabled");
		}

		// The SIP dial pad is shown only while the SIP toggle is selected.
		sipBridgePlugin.getDial().visibleProperty().bind(uiBridgeSipToggleButton.selectedProperty());

		getChildren().add(pttBox);
		mPtt = mPttManager.getPtt();
		mPttStyleClass = uiPttButton.getStyleClass();

		// Runs deferred on the FX thread, by which time pttBox already holds its children, so the
		// insert index points at the PTT row.
		checkBroadcastPtt();

		releasePttListener = (observable, oldValue, newValue) -> {
			Ptt ptt = Globals.SERVICE.getPttManager().getPtt();

			// oldValue true means the window has just lost focus; only then, and only while PTT is
			// granted or requested, is requestOrTogglePtt(false, false) called.
			if (oldValue && (ptt.isGranted() || ptt.isRequested()))
				Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
		};

		styleBind = observable -> {
			isOpened.set(uiBCToggleButton.isSelected() || uiBridgeSipToggleButton.isSelected());
			pseudoClassStateChanged(PSEUDO_DIAL, uiBCToggleButton.isSelected());
			pseudoClassStateChanged(PSEUDO_SIP, uiBridgeSipToggleButton.isSelected());

			if (uiBCToggleButton.isSelected())
				openTap.setValue(OpenTabEnum.USERS);
			else
				openTap.setValue(OpenTabEnum.CHANNELS);

			// When the SIP bridge is missing, disabled or inactive, the SIP toggle is deselected
			// and hidden. Deselecting fires this listener again, but the nested run finds nothing
			// left to change.
			boolean sipBridgeDialEnabled = sipBridgePlugin != null && sipBridgePlugin.isEnabled() && sipBridgePlugin.isSipActive();

			if (!sipBridgeDialEnabled) {
				uiBridgeSipToggleButton.setSelected(false);
			}

			uiBridgeSipToggleButton.setVisible(sipBridgeDialEnabled);
		};

		uiBCToggleButton.selectedProperty().addListener(styleBind);
		uiBridgeSipToggleButton.selectedProperty().addListener(styleBind);
	}

	/**
	 * Removing first prevents a duplicate-children error on re-entry. Position "3" hides the
	 * button, "1" puts it before the PTT stack (index 0), and any other value after it (index 1,
	 * which is valid because the stack is always the first child).
	 */
	private void emergencyButtonChack() {
		EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
		String pos = emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.BUTTON_POSITION.getKey());

		pttHBox.getChildren().remove(pttEmergency);

		if (!"3".equals(pos)) {
			pttHBox.getChildren().add("1".equals(pos)? 0 : 1, pttEmergency);
		} else {
			pttEmergency.setVisible(false);
		}

		MainWindowController mwc = MainWindowController.getInstance();
		if (mwc != null && mwc.getEmergencyHeaderPanel() != null)
			mwc.getEmergencyHeaderPanel().updateFromUser(Globals.SERVICE.getUserManager().getCurrentUser());
	}

	/**
	 * Re-runs styleBind on the FX thread so the SIP toggle's visibility reflects the plugin's
	 * current state.
	 */
	public void checkIfSipPluginEnabled() {
		Platform.runLater(() -> styleBind.invalidated(uiBCToggleButton.selectedProperty()));
	}

	/**
	 * Keeps the two toggles exclusive and activates the user list only when BC is selected.
	 */
	private void clickBcBut() {
		uiBridgeSipToggleButton.setSelected(false);
		uiPttUserList.setActive(uiBCToggleButton.isSelected());
	}

	/**
	 * Programmatic selection does not run onAction, so the SIP deselect and list activation of
	 * clickBcBut are repeated here.
	 */
	public void pttCallPaneActivate() {
		uiBridgeSipToggleButton.setSelected(false);
		uiBCToggleButton.setSelected(true);
		uiPttUserList.setActive(uiBCToggleButton.isSelected());
	}

	public void sipPaneActivate() {
		// As a click on the toggle: selects it, which shows the SIP pad, and runs its action.
		if (!uiBridgeSipToggleButton.isSelected()) uiBridgeSipToggleButton.fire();
	}

	/**
	 * The event is not read; activateSipBridgeComponent passes null.
	 */
	private void clickSipBut(ActionEvent e) {
		uiBCToggleButton.setSelected(false);
	}

	/**
	 * Because && binds tighter than ||, this is true for a null user; for no_ptt_btn "1" without
	 * an active individual call; or for any user while the video plugin reports a video or FDX
	 * call that has an active call. Example: no_ptt_btn "1" during an individual call stays
	 * enabled unless the video case holds.
	 */
	public static boolean isPttDisabledForUser(User currentUser) {
		IndividualCallPlugin individualCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
		VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);

		if (currentUser == null)
			return true;

		return currentUser.getConfigOrDefault("no_ptt_btn", "0").equals("1") &&
				(individualCallPlugin == null || individualCallPlugin.getManager() == null || !individualCallPlugin.getManager().isInActiveCall()) ||
				(videoCallPlugin != null && (videoCallPlugin.isInVideoCall() || videoCallPlugin.isInFDXCall()) && videoCallPlugin.hasActiveCall());
	}

	public MainWindowController getMainWindowController() {
		return mainWindowController;
	}

	/**
	 * Activation depends only on the BC toggle's selection state.
	 */
	public void setBCPanelVisible(boolean visible) {
		uiPttUserList.setActive(uiBCToggleButton.isSelected());
	}

	/**
	 * Only the style checks whose change flags are set run: flag 0 drives the granted style, flag
	 * 1 the requested style. On a grant the label turns to the pressed text, so checkNoPttFlag
	 * gets false and keeps it. When a revoke leaves the text unchanged, it gets true and restores
	 * the plain PTT text.
	 */
	@Override public void onPttChange(Ptt ptt) {
		logger.info("onPttChange(): " + ptt);
		String oldText = pttLabel.getText();
		if (mPtt.isChanged(0))
			checkPttGrantedStyle();
		if (mPtt.isChanged(1))
			checkPttRequestedStyle();
		checkNoPttFlag(pttLabel.getText().equals(oldText));
	}

	/**
	 * Must be paired with onDestroy, which removes the same listener instance.
	 */
	@Override public void onCreate() {
		Globals.APP.getStage().focusedProperty().addListener(releasePttListener);
	}

	/**
	 * refreshPtt syncs the styles with the current Ptt before any change callback arrives, and
	 * onSelectToPttStateUpdated initialises the countdown label. checkNoPttFlag(false) applies the
	 * disabled state without resetting label text.
	 */
	@Override public void onStart() {
		mPtt.addOnPttChangeListener(PttComponent.this);
		Globals.EVENT_BUS.register(this);
		refreshPtt();
		Globals.SERVICE.getUserManager().registerUserObserver(uiPttUserList);
		Globals.SERVICE.getUserManager().getCurrentUser().addOnUserChangeListener(this);

		SelectToPttPlugin selectToPttPlugin = Globals.SERVICE.getPluginManager().getPlugin(SelectToPttPlugin.class);
		selectToPttPlugin.addListener(this);

		TalkingUserPlugin talkingUserPlugin = Globals.SERVICE.getPluginManager().getPlugin(TalkingUserPlugin.class);
		talkingUserPlugin.addTalkingUserChangeListener(PttComponent.this);

		EmergencyPlugin emergencyPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);
		emergencyPlugin.addCountdownListener(this);

		onSelectToPttStateUpdated();

		IndividualCallPlugin individualCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
		if (individualCallPlugin.getManager() != null) {
			individualCallPlugin.getManager().addObserver(this);
		}
		checkNoPttFlag(false);
	}

	/**
	 * Undoes each onStart registration; afterwards getMainWindowController returns null.
	 */
	@Override public void onStop() {
		IndividualCallPlugin individualCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
		if (individualCallPlugin != null) {
			if (individualCallPlugin.getManager() != null) {
				individualCallPlugin.getManager().removeObserver(this);
			}
		}

		TalkingUserPlugin talkingUserPlugin = Globals.SERVICE.getPluginManager().getPlugin(TalkingUserPlugin.class);
		talkingUserPlugin.removeTalkingUserChangeListener(PttComponent.this);

		SelectToPttPlugin selectToPttPlugin = Globals.SERVICE.getPluginManager().getPlugin(SelectToPttPlugin.class);
		selectToPttPlugin.removeListener(this);

		Globals.SERVICE.getUserManager().unregisterUserObserver(uiPttUserList);
		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		if (currentUser != null) {
			currentUser.removeOnUserChangeListener(this);
		}
		Globals.EVENT_BUS.unregister(this);
		mPtt.removeOnPttChangeListener(PttComponent.this);
		mainWindowController = null;
	}

	/**
	 * Act as on user changed.
	 */
	public void onReconnectSync() {
		// Replaces each listed user with the user manager's current object of the same id,
		// dropping null entries and ids the manager no longer knows. The list is cleared before
		// re-adding, and any exception is logged rather than propagated out of the FX task.
		Platform.runLater(() -> {
				try {
					final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
					onUserChanged(currentUser);

					List<User> usersOld = new ArrayList<>(uiPttUserList.getUserList());
					List<User> usersNew = new ArrayList<>();
					uiPttUserList.getUserList().clear();
					for (User user : usersOld) {
						User user1 = user != null ? Globals.SERVICE.getUserManager().getUser(user.getId()) : null;
						if (user1 != null)
							usersNew.add(user1);
					}
					uiPttUserList.getUserList().addAll(usersNew);
					pttEncryptionButton.update();
				} catch (Exception e) {
					logger.error(ExceptionUtils.buildStackTrace(e));
				}
			});
	}

	@Override public void onDestroy() {
		Globals.APP.getStage().focusedProperty().removeListener(releasePttListener);
	}

	/**
	 * Delivered by the Guava event bus only between the register call in onStart and the
	 * unregister call in onStop.
	 */
	@Subscribe public void onSettingsUpdated(SettingsUpdatedEvent event) {
		pttEncryptionButton.update();
	}

	/**
	 * The first three checks run for any changed user; the block below runs only when the changed
	 * user has the current user's id.
	 */
	@Override public void onUserChanged(User user) {
		checkButtonSizeStyle();
		checkBroadcastPtt();
		uiPttUserList.checkForPtvButton();
		final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		if (user != null && currentUser != null && user.getId() == currentUser.getId()) {
			checkBroadcastPtt();
			uiPttUserList.updateBroadcastButtonVisibility();
			checkNoPttFlag(true);
			emergencyButtonChack();
		}
	}

	public PttUserList getPttUserList() {
		return uiPttUserList;
	}

	@Override public void onChannelAdded(Channel channel) {
	}

	@Override public void onChannelUpdated(Channel channel) {
	}

	@Override public void onChannelRemoved(Channel channel) {
	}

	/**
	 * isNeededSelect is read on the calling thread while the label is updated on the FX thread. A
	 * positive time left shows "active_for" plus mm:ss; zero or less shows the locked text.
	 */
	@Override public void onSelectToPttStateUpdated() {
		SelectToPttPlugin selectToPttPlugin = Globals.SERVICE.getPluginManager().getPlugin(SelectToPttPlugin.class);

		boolean labelVisible = selectToPttPlugin.isNeededSelect();

		Platform.runLater(() -> {
			selectToPttLabel.setVisible(labelVisible);

			if (!labelVisible)
				return;

			int timeLeft = selectToPttPlugin.getTimeLeft();

			String text = (timeLeft > 0 ? Globals.mBundle.getString("active_for") + " " + timeLeftFormat.format(new Date(timeLeft * 1000))
										: SelectToPttPlugin.getResourceByName("locked"));
			selectToPttLabel.setText(text);
		});
	}

	/**
	 * A non-null channel and talker mean someone is speaking; otherwise the talker display and
	 * granted style are cleared according to settings.
	 */
	@Override public void onTalkingUserChanged(Channel channel, Channel oldChannel, User talkingUser, User oldTalkingUser) {
		final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		if (currentUser == null)
			return;

		// User config sh_ls_ch, defaulting to "1", controls whether talker info is drawn and
		// whether it stays after talking ends.
		boolean showLastChannel = currentUser.getConfigOrDefault("sh_ls_ch", "1").equals("1");

		// The granted style is added unless the channel is being listened to or its name starts
		// with "Emergency".
		if (channel != null && talkingUser != null) { // someone speaking
			if (!mPttStyleClass.contains("ptt_granted") && (channel == null || !channel.isListening()) &&
					!channel.getName().startsWith("Emergency")) {
				mPttStyleClass.add("ptt_granted");
			}

			IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
			IndividualCallManager callManager = callPlugin.getManager();
			IndividualCall currentCall = callManager != null ? callManager.getActiveCall() : null;
			String userName = Optional.ofNullable(Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class))
					.flatMap(channelPlugin -> Optional.ofNullable(channelPlugin.userToSpeakedSourceName(talkingUser))).orElse(null);
			// The user text is empty when no channel plugin is present or it returns no name; the
			// group text is the individual-call resource during an active call, else the channel
			// name.
			String userText = StringUtils.defaultString(userName);
			String groupText;
			if (currentCall != null) {
				groupText = StringUtils.defaultString(IndividualCallPlugin.getResourceByName("individual_call"));
			} else {
				groupText = StringUtils.defaultString(channel.getName());
			}

			if (!talkingUserLabelBox.isVisible())
				talkingUserLabelBox.setVisible(true);

			// Identical to what is already shown, so no redraw is needed.
			if (lastUserText.equals(userText) && lastGroupText.equals(groupText)) // already show it
				return;

			// PTVM channels show the group text only.
			newUserText = (channel != null && !channel.isPTVM()? userText : "");
			newGroupText = groupText;

			// Example: last shown at t=1000 ms, next change at t=1500; 1700 is not below 1500, so
			// a thread sleeps 700 ms and then shows the newest pending text. Changes arriving
			// during that wait only overwrite newUserText/newGroupText, and the single pending
			// redraw picks up the latest.
			if (lastUserText.length() == 0 || lastGroupText.length() == 0 || (!redrawWaiting && lastTalkTime + LAST_TALKING_DELAY < System.currentTimeMillis())) {
				// if the last info was shown long enough ago, show it immediately
				if (showLastChannel)
					showWhoIsTalking();
			} else if (showLastChannel && !redrawWaiting) {
				redrawWaiting = true;
				new Thread(() -> {
					try {
						Thread.sleep(LAST_TALKING_DELAY);
					} catch (InterruptedException e) {
					}
					Platform.runLater(() -> {
						showWhoIsTalking();
						redrawWaiting = false;
					});
				}).start();
			}

			return;
		}

		// keep the last talker visible when configured to show it
		if (!showLastChannel)
			hideWhoIsTalking();

		// The granted style stays only while the video plugin is enabled and either a video call
		// is active or the current channel is an emergency channel.
		VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
		if (!videoCallPlugin.isEnabled() || (!videoCallPlugin.isInVideoCall() && !EmergencyPlugin.isCurrentChannelEmergency()))
			mPttStyleClass.removeAll("ptt_granted");
	}

	/**
	 * Promotes the pending texts to shown and stamps the time; runs on the FX thread, directly
	 * from the listener or through runLater.
	 */
	private void showWhoIsTalking() {
		lastTalkTime = System.currentTimeMillis();
		lastUserText = newUserText;
		lastGroupText = newGroupText;
		talkingUserLabel.setText(newUserText);
		talkingGroupLabel.setText(newGroupText);
		if (!talkingUserLabelBox.isVisible())
			talkingUserLabelBox.setVisible(true);
	}

	/**
	 * Clears the labels only; lastUserText and lastGroupText keep their values.
	 */
	private void hideWhoIsTalking() {
		talkingUserLabel.setText("");
		talkingGroupLabel.setText("");
		if (talkingUserLabelBox.isVisible())
			talkingUserLabelBox.setVisible(false);
	}

	/**
	 * Unlike onPttChange, both style checks run regardless of change flags.
	 */
	private void refreshPtt() {
		checkPttGrantedStyle();
		checkPttRequestedStyle();
	}

	/**
	 * After each call exactly one of "ptt_granted" and "ptt_rejected" is present; the pressed text
	 * is set on grant, but text is never reset here.
	 */
	private void checkPttGrantedStyle() {
		mPttStyleClass.remove("ptt_granted");
		mPttStyleClass.remove("ptt_rejected");
		if (mPtt.isGranted()) {
			pttLabel.setText(Globals.getLocalisedString("ptt_pressed"));
			mPttStyleClass.add("ptt_granted");
		} else {
			mPttStyleClass.add("ptt_rejected");
		}
	}

	/**
	 * Remove-then-add keeps "no_ptt_btn" present once. Mouse transparency lets clicks pass through
	 * the disabled button; isOldText true restores the plain PTT text when re-enabled.
	 */
	private void checkNoPttFlag(boolean isOldText) {
		final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		if (isPttDisabledForUser(currentUser)) {
			uiPttButton.getStyleClass().remove("no_ptt_btn");
			uiPttButton.getStyleClass().add("no_ptt_btn");
			uiPttButton.setMouseTransparent(true);
			pttLabel.setText(Globals.mBundle.getString("ptt_is_disabled"));
		} else {
			uiPttButton.setMouseTransparent(false);
			uiPttButton.getStyleClass().remove("no_ptt_btn");
			if (isOldText)
				pttLabel.setText(Globals.getLocalisedString("ptt"));
		}
	}

	/**
	 * Remove first, so "ptt_requested" appears at most once.
	 */
	private void checkPttRequestedStyle() {
		mPttStyleClass.remove("ptt_requested");
		if (mPtt.isRequested())
			mPttStyleClass.add("ptt_requested");
	}

	/**
	 * The first matching case wins: top-panel position forces wide and hides the emergency button;
	 * allowed but hidden turns narrow and shows it; disallowed but visible turns wide and hides
	 * it. Only when no layout change is needed is the talker hidden for sh_ls_ch not "1".
	 */
	private void checkButtonSizeStyle() {
		final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		if (currentUser == null)
			return;

		EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
		boolean isTopPanelPosition = "3".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.BUTTON_POSITION.getKey()));
		boolean allowEmergency = currentUser.getConfigOrDefault("allow_em", "1").equals("1") &&
								 !"0".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey()));
		boolean showLastChannel = currentUser.getConfigOrDefault("sh_ls_ch", "1").equals("1");

		if (isTopPanelPosition) {
			uiPttButton.getStyleClass().removeAll("wide", "narrow");
			uiPttButton.getStyleClass().add("wide");
			pttEmergency.setVisible(false);

			MainWindowController mwc = MainWindowController.getInstance();
			if (mwc != null && mwc.getEmergencyHeaderPanel() != null)
				mwc.getEmergencyHeaderPanel().updateFromUser(currentUser);

		} else if (allowEmergency && !pttEmergency.isVisible()) {
			uiPttButton.getStyleClass().removeAll("wide", "narrow");
			uiPttButton.getStyleClass().add("narrow");
			pttEmergency.getStyleClass().removeAll("disabled", "enabled");
			pttEmergency.getStyleClass().add("enabled");
			pttEmergency.setVisible(true);
		} else if (!allowEmergency && pttEmergency.isVisible()) {
			uiPttButton.getStyleClass().removeAll("wide", "narrow");
			uiPttButton.getStyleClass().add("wide");
			pttEmergency.getStyleClass().removeAll("disabled", "enabled");
			pttEmergency.getStyleClass().add("disabled");
			pttEmergency.setVisible(false);
		} else if (!showLastChannel) {
			hideWhoIsTalking();
		}
	}

	/**
	 * Same condition as isBroadcastPttEnabled. The box goes just before the last child, the PTT
	 * row: with 5 children it is inserted at index 4. Removing it also unchecks the checkbox.
	 */
	private void checkBroadcastPtt() {

		Platform.runLater(() -> {
			ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
			Channel currentChannel = channelPlugin.getCurrentChannel();

			if (!ApplicationTypeUtil.isTFlex() && (currentChannel != null) && (currentChannel.getConfigOrDefault("bridge_broadcast", "-1").equals("1"))) {
				if (!pttBox.getChildren().contains(broadcastPttBox)) {
					int index = Math.max(pttBox.getChildren().size() - 1, 0);
					pttBox.getChildren().add(index, broadcastPttBox);
				}
			} else {
				if (pttBox.getChildren().contains(broadcastPttBox)) {
					pttBox.getChildren().remove(broadcastPttBox);
					broadcastPttCheckBox.setSelected(false);
				}
			}
		});
	}

	/**
	 * The checkbox counts only when the app is not TFlex and the current channel's
	 * bridge_broadcast config is "1"; otherwise it is false even if the box is still checked.
	 */
	public boolean isBroadcastPttEnabled() {
		ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
		Channel currentChannel = channelPlugin.getCurrentChannel();

		if (!ApplicationTypeUtil.isTFlex() && (currentChannel != null) && (currentChannel.getConfigOrDefault("bridge_broadcast", "-1").equals("1"))) {
			return broadcastPttCheckBox.isSelected();
		} else {
			return false;
		}
	}

	/**
	 * onPttChange reads mPtt, not its argument, which is only logged; this re-runs the style and
	 * disabled-state checks on the FX thread now that individual-call state has changed.
	 */
	@Override public void newIndividualCall(IndividualCall call) {
		Platform.runLater(() -> onPttChange(new Ptt()));
	}

	@Override public void individualCallUpdated(IndividualCall call) {
		Platform.runLater(() -> onPttChange(new Ptt()));
	}

	/**
	 * Posts sec + 1 updates one second apart. For sec = 3 the label reads "PTT  3", "PTT  2", "PTT
	 * 1", then the plain PTT text.
	 */
	@Override
	public void onCountDown(int sec) {
		counter = sec;


		Thread thread = new Thread(() -> {
			try {
				for (int i = 0; i <= sec; i++) {
					Platform.runLater(() -> updateCounter());
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		});

		thread.start();
	}

	/**
	 * Post-decrement shows the current count and then lowers it, so the final update at zero
	 * restores the plain label.
	 */
	private void updateCounter() {
		if(counter > 0) {
			pttLabel.setText(Globals.getLocalisedString("ptt") + "  " + counter--);
		} else {
			pttLabel.setText(Globals.getLocalisedString("ptt"));
		}

	}

	/**
	 * setSelected does not fire onAction, so clickSipBut runs first to deselect BC; styleBind then
	 * shows the dial pad.
	 */
	public void activateSipBridgeComponent() {
		if (!uiBridgeSipToggleButton.isSelected()) {
			clickSipBut(null);
			uiBridgeSipToggleButton.setSelected(true);
		}
	}
}
