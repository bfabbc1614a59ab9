/*
 * Builds and runs the main window: initialize() wires the header, side bar, call controls and PTT
 * bar once the FXML fields are injected, and the Activity callbacks then forward the lifecycle to
 * the PTT bar and side bar. Plugins with a view get a tool bar toggle in onStart, and that toggle
 * drives showPluginTab, which swaps views in the content area. UI changes requested from other
 * threads go through runOnFxThread. releaseChannel moves everyone out of a temporary call channel
 * before asking the server to remove it.
 */
package norvivex.dc;

import de.vontis.vontis.NorvivexProto;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDCStage;
import norvivex.dc.ptt.EmergencyHeaderPanel;
import norvivex.dc.ptt.PttComponent;
import norvivex.dc.ptt.AudioShortcuts;
import norvivex.kotlin.ui.main.childs.sidebar.fragment.SideBarFragment;
import norvivex.kotlin.utils.custom.controls.userpanel.UserPanelView;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.channel_jumping.ChannelJumpingPlugin;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.service.MessageType;

/**
 * Controller of /fxml/MainWindow.fxml: the header (top-panel emergency button, contact book
 * indicator, the user's panel), the side bar with the channel tree, the content area where a
 * plugin's view is shown, and the PTT bar. There is one main
 * window at a time; {@link #getInstance()} returns it between load and destroy.
 */
public class MainWindowController implements Initializable, Activity {

	private static final Logger logger = LoggerFactory.getLogger(MainWindowController.class.getName());
	private static volatile MainWindowController instance;

	@FXML
	private HBox headerBox;
	@FXML
	private StackPane contentPane;
	@FXML
	private StackPane bottomPane;
	@FXML
	private StackPane sidePane;

	private EmergencyHeaderPanel emergencyHeaderPanel;
	private final Label contactBookIndicator = new Label();
	private PttComponent pttComponent;
	private SideBarFragment sideBarFragment;
	private final UserPanelView userPanelView = new UserPanelView();
	private final HBox pluginBar = new HBox(4);
	private final ToggleGroup pluginButtons = new ToggleGroup();

	public static MainWindowController getInstance() {
		return instance;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Published here, before the rest is built, so getInstance() returns this controller from
		// the moment loading runs it.
		instance = this;
		emergencyHeaderPanel = new EmergencyHeaderPanel();

		contactBookIndicator.setText(Globals.getLocalisedString("contact_book_indicator"));
		contactBookIndicator.getStyleClass().add("contact-book-indicator");
		// Binding managed to visible means the hidden indicator takes no room in the header.
		contactBookIndicator.managedProperty().bind(contactBookIndicator.visibleProperty());
		contactBookIndicator.setVisible(false);
		headerBox.getChildren().addAll(pluginBar, contactBookIndicator, emergencyHeaderPanel, userPanelView);
		// Log out asks the close question of the main window, which disconnects and exits.
		userPanelView.getLogOut().setOnMouseClicked(event -> {
			userPanelView.getP().hide();
			((NorvivexDCStage) Globals.APP.getStage()).confirmAndClose(null, true);
		});
		userPanelView.getSettBt().setOnMouseClicked(event -> {
			userPanelView.getP().hide();
			Globals.APP.showSettings();
		});
		userPanelView.getAboutBt().setOnMouseClicked(event -> {
			userPanelView.getP().hide();
			Globals.APP.showAbout();
		});

		sideBarFragment = new SideBarFragment();
		sideBarFragment.onBeforeShow();
		sidePane.getChildren().add(sideBarFragment.getView());
		// The side bar's call box shows the individual call and the video call controls.
		sideBarFragment.vbIndividualCall().getChildren().addAll(
				Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class).getView(),
				Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class).getButtonPane());

		// Built after the header panel: the bar updates it while it is constructed.
		pttComponent = new PttComponent(this, resources);
		bottomPane.getChildren().add(pttComponent);
		// The bar gets at most what the header and the side bar's minimum leave (read again when the
		// side bar changes), so its SIP pad gives up spare height before the bar's bottom leaves the window.
		Region main = (Region) bottomPane.getParent();
		// E.g. window height 800, header 60 and side bar minimum 500 leave the bar at most 240.
		bottomPane.maxHeightProperty().bind(Bindings.createDoubleBinding(
				() -> main.getHeight() - headerBox.getHeight() - sidePane.minHeight(-1),
				main.heightProperty(), headerBox.heightProperty(), sidePane.needsLayoutProperty()));
		// Runs last, once the PTT bar exists.
		AudioShortcuts.install(pttComponent);
	}

	public PttComponent getPttComponent() {
		return pttComponent;
	}

	public EmergencyHeaderPanel getEmergencyHeaderPanel() {
		return emergencyHeaderPanel;
	}

	/**
	 * Shows that the contact book filters the users and channels.
	 */
	public void setContactBookIndicator(boolean enabled) {
		// Callable from any thread; on the FX thread it takes effect at once.
		runOnFxThread(() -> contactBookIndicator.setVisible(enabled));
	}

	/**
	 * Shows the plugin's view in the content area (replacing the one shown), or takes it away.
	 */
	public void showPluginTab(boolean show, Plugin plugin) {
		Node view = plugin != null ? plugin.getView() : null;
		// A null plugin, or one without a view, is ignored.
		if (view == null) {
			return;
		}
		runOnFxThread(() -> {
			if (show) {
				// setAll replaces whatever view was shown, so only one plugin view is visible at a
				// time.
				contentPane.getChildren().setAll(view);
			} else {
				// Removing a view that was already replaced does nothing.
				contentPane.getChildren().remove(view);
			}
		});
	}

	/**
	 * Ends the call of a temporary channel: everyone in it goes back to the channel they came from
	 * (or to the call's parent channel), then the channel is removed. Static channels stay.
	 */
	public void releaseChannel(Channel channel) {
		if (channel == null) {
			return;
		}
		if (!channel.isTemporary()) {
			logger.warn("Channel {} is not a call and is not released", channel.getId());
			return;
		}
		// Iterates a copy, so changes to the user manager's list during the loop do not affect it.
		List<User> users = new ArrayList<>(Globals.SERVICE.getUserManager().getUsers());
		for (User user : users) {
			if (user.getChannel() == null || user.getChannel().getId() != channel.getId()) {
				continue;
			}
			int previousChannelId = ChannelJumpingPlugin.getPreviousChannelId(user);
			// E.g. call channel 42 with parent 5: a user whose previous channel is 7 goes to 7;
			// with previous -1 or 42, to 5.
			int destination = previousChannelId >= 0 && previousChannelId != channel.getId() ? previousChannelId : channel.getParentId();
			NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder()
					.setUserId(user.getId())
					.setSession(user.getSession())
					.setChannelId(destination);
			Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
		}
		// Sent after every move, so the users are moved out before the removal is requested.
		Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelRemove,
				NorvivexProto.ChannelRemove.newBuilder().setChannelId(channel.getId()));
	}

	/**
	 * Runs inline on the FX thread, otherwise queues the work with Platform.runLater.
	 */
	private static void runOnFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	@Override
	public void onCreate() {
		pttComponent.onCreate();
	}

	@Override
	public void onStart() {
		pttComponent.onStart();
		emergencyHeaderPanel.updateFromUser(Globals.SERVICE.getUserManager().getCurrentUser());
		userPanelView.setUser(Globals.SERVICE.getUserManager().getCurrentUser());
		sideBarFragment.onAfterShow();
		// The tool bar buttons of the enabled plugins with a view: each shows its plugin's view.
		for (Plugin plugin : Globals.SERVICE.getPluginManager().getEnabledPlugins()) {
			ToggleButton button = plugin.getToolbarButton();
			// The contains check keeps a button from being added twice when onStart runs again.
			if (button != null && plugin.getView() != null && !pluginBar.getChildren().contains(button)) {
				button.setToggleGroup(pluginButtons);
				// The selection state is passed on, so unselecting a button takes its view away;
				// selecting another button fires only that button, whose view replaces the old one
				// through setAll.
				button.setOnAction(event -> showPluginTab(button.isSelected(), plugin));
				// The name, with the plugin's shortcut key, is read each time the tooltip shows.
				if (button.getTooltip() != null) {
					button.getTooltip().setOnShowing(event -> button.getTooltip().setText(plugin.getName()));
				}
				pluginBar.getChildren().add(button);
			}
		}
	}

	@Override
	public void onStop() {
		pttComponent.onStop();
	}

	@Override
	public void onDestroy() {
		pttComponent.onDestroy();
		sideBarFragment.onDestroy();
		userPanelView.setUser(null);
		// Cleared only if it is still this controller, so destroying an old window never clears a
		// newer one.
		if (instance == this) {
			instance = null;
		}
	}
}
