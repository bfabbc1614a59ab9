/*
 * Keeps three observable lists in step. candidates holds the other online users sorted by name,
 * userList holds the picks for the next call, and myCalls holds the temporary channels the user
 * owns; a count of those channels is kept as well. refresh rebuilds all of them from the user
 * manager and the channel plugin. It runs when the panel opens and, through the user observer
 * hooks, on the FX thread whenever users change. The call buttons read userList, hand a
 * DynamicCall to the DGUC plugin and then clear the picks, and the two tabs swap which pane sits
 * under the tab row.
 */
package norvivex.dc.ptt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.service.NorvivexService;

/**
 * The BC panel above the PTT bar. The "users" tab lists the online users to pick for a call: a
 * group call, a broadcast (only the caller talks) or a push-to-video call. Each call is a dynamic
 * call of the DGUC plugin under the current channel. The "my calls" tab lists the user's own temporary calls; a click joins one.
 */
public class PttUserList extends VBox implements NorvivexService.UserObserver {

	private static final Logger logger = LoggerFactory.getLogger(PttUserList.class.getName());

	/**
	 * Picks for the next call. The check boxes add a user at most once, and after each refresh it
	 * holds only users who are still candidates.
	 */
	private final ObservableList<User> userList = FXCollections.observableArrayList();
	/**
	 * Rows of the users tab, replaced as a whole on each refresh.
	 */
	private final ObservableList<User> candidates = FXCollections.observableArrayList();
	private final ObservableList<Channel> myCalls = FXCollections.observableArrayList();
	/**
	 * Set to myCalls.size() at the end of each refresh and reset to 0 by removeAllUsers.
	 */
	private final IntegerProperty tempChannelsCount = new SimpleIntegerProperty(0);

	private final ToggleButton usersTab;
	private final ToggleButton myCallsTab;
	private final VBox usersPane;
	private final ListView<Channel> myCallsView = new ListView<>(myCalls);
	private final Button groupCallButton;
	private final Button broadcastButton;
	private final Button ptvButton;

	public PttUserList(PttComponent pttComponent, ResourceBundle rb) {
		getStyleClass().add("ptt-user-list");

		ToggleGroup tabs = new ToggleGroup();
		usersTab = new ToggleButton(Globals.getLocalisedString("ptt_users_tab"));
		myCallsTab = new ToggleButton(Globals.getLocalisedString("my_calls"));
		usersTab.setToggleGroup(tabs);
		myCallsTab.setToggleGroup(tabs);
		usersTab.setSelected(true);
		// One tab always stays selected.
		tabs.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				oldValue.setSelected(true);
			} else {
				showTab();
			}
		});
		HBox tabBox = new HBox(usersTab, myCallsTab);
		tabBox.getStyleClass().add("ptt-user-list-tabs");

		ListView<User> usersView = new ListView<>(candidates);
		usersView.setCellFactory(view -> new UserCell());
		// The check boxes follow picks made elsewhere, for example the reset after a call started.
		userList.addListener((ListChangeListener<User>) change -> usersView.refresh());
		VBox.setVgrow(usersView, Priority.ALWAYS);

		groupCallButton = new Button(Globals.getLocalisedString("ptt_group_call"));
		groupCallButton.setOnAction(e -> startCall(null));
		broadcastButton = new Button(Globals.getLocalisedString("ptt_broadcast_call"));
		broadcastButton.setOnAction(e -> startCall("broadcast"));
		ptvButton = new Button(Globals.getLocalisedString("ptt_ptv_call"));
		ptvButton.setOnAction(e -> startCall("ptv"));
		for (Button button : new Button[]{groupCallButton, broadcastButton, ptvButton}) {
			// Hidden buttons leave no gap in the row.
			button.managedProperty().bind(button.visibleProperty());
			// With nothing picked, all three buttons are disabled, so startCall normally sees a
			// non-empty list.
			button.disableProperty().bind(Bindings.isEmpty(userList));
		}
		HBox buttons = new HBox(8, groupCallButton, broadcastButton, ptvButton);
		buttons.getStyleClass().add("ptt-user-list-buttons");
		usersPane = new VBox(usersView, buttons);
		VBox.setVgrow(usersPane, Priority.ALWAYS);

		myCallsView.setCellFactory(view -> new ListCell<>() {
			@Override
			protected void updateItem(Channel channel, boolean empty) {
				super.updateItem(channel, empty);
				setText(empty || channel == null ? null : channel.getName());
			}
		});
		// Any mouse click, including a repeat click on the selected row or a click on empty space
		// below the rows, tries the selected channel again.
		myCallsView.setOnMouseClicked(e -> {
			Channel channel = myCallsView.getSelectionModel().getSelectedItem();
			ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
			if (channel != null && channelPlugin != null) {
				channelPlugin.joinChannelIfPossible(channel.getId());
			}
		});
		VBox.setVgrow(myCallsView, Priority.ALWAYS);

		// The users pane is added first, to match usersTab being selected.
		getChildren().addAll(tabBox, usersPane);
		// Both visibility checks run once here and again only when their public methods are
		// called.
		checkForPtvButton();
		updateBroadcastButtonVisibility();
		refresh();
	}

	private void showTab() {
		// Both panes are removed before one is added, so the tab row stays first and only one pane
		// is a child at a time.
		getChildren().remove(usersPane);
		getChildren().remove(myCallsView);
		getChildren().add(myCallsTab.isSelected() ? myCallsView : usersPane);
	}

	public void switchToMyCalls() {
		myCallsTab.setSelected(true);
	}

	/**
	 * The panel is refreshed when it opens.
	 */
	public void setActive(boolean active) {
		// Closing the panel does nothing, so the lists keep their last contents until the next
		// refresh.
		if (active) {
			refresh();
		}
	}

	/**
	 * Number of the user's own temporary calls.
	 */
	public IntegerProperty tempChannelsCountProperty() {
		return tempChannelsCount;
	}

	/**
	 * The users picked for the next call.
	 */
	public ObservableList<User> getUserList() {
		return userList;
	}

	/**
	 * Push-to-video needs the video call plugin.
	 */
	public void checkForPtvButton() {
		VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
		ptvButton.setVisible(videoCallPlugin != null && videoCallPlugin.isEnabled());
	}

	/**
	 * Broadcasting needs a user allowed to talk who is not in a broadcast already.
	 */
	public void updateBroadcastButtonVisibility() {
		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		Channel channel = currentUser != null ? currentUser.getChannel() : null;
		// no_ptt_btn defaults to "0", and "1" hides the broadcast button. Being in no channel
		// counts as not being in a broadcast.
		broadcastButton.setVisible(currentUser != null && !"1".equals(currentUser.getConfigOrDefault("no_ptt_btn", "0"))
				&& (channel == null || !channel.isBroadcast()));
	}

	private void refresh() {
		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		List<User> online = new ArrayList<>();
		for (User user : Globals.SERVICE.getUserManager().getVisibleUsers()) {
			// Offline users and the current user are left out. Without a current user, every
			// online user is a candidate.
			if (user.isOnline() && (currentUser == null || user.getId() != currentUser.getId())) {
				online.add(user);
			}
		}
		// String.valueOf turns a null name into "null", so the comparator never receives null.
		online.sort((first, second) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(first.getName()), String.valueOf(second.getName())));
		candidates.setAll(online);
		// Picked users who went offline are dropped.
		userList.retainAll(online);

		List<Channel> own = new ArrayList<>();
		ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
		if (channelPlugin != null && currentUser != null) {
			for (Channel channel : channelPlugin.getChannels()) {
				// A channel whose call config can't be read is logged and skipped, so one bad
				// channel doesn't stop the others from being listed.
				try {
					if (channel.isTemporary() && MyCallsOwnership.isMyCall(channel, currentUser)) {
						own.add(channel);
					}
				} catch (RuntimeException e) {
					logger.warn("bad call config in channel {}: {}", channel.getId(), e.getMessage());
				}
			}
		}
		myCalls.setAll(own);
		// The count is set after myCalls, so listeners of the count see the new list.
		tempChannelsCount.set(own.size());
	}

	/**
	 * Starts the call through the DGUC plugin; kind is null for a group call, or the config flag
	 * ("broadcast", "ptv") of the call kind.
	 */
	private void startCall(String kind) {
		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
		DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
		// The call silently does nothing without a current user, the DGUC plugin or at least one
		// pick.
		if (currentUser == null || dgucPlugin == null || userList.isEmpty()) {
			return;
		}
		List<Integer> userIds = userList.stream().map(User::getId).collect(Collectors.toList());
		DynamicCall dynamicCall = new DynamicCall();
		dynamicCall.setCallId(UUID.randomUUID().toString());
		dynamicCall.setCreatorId(currentUser.getId());
		dynamicCall.setUserIdsToAdd(userIds);
		// The name is the kind, or "call" for a group call, plus the current epoch milliseconds,
		// in the form "broadcast #12345".
		dynamicCall.setChannelName((kind != null ? kind : "call") + " #" + System.currentTimeMillis());
		// Without a current channel, the parent id is 0.
		dynamicCall.setParentChannelId(currentUser.getChannel() != null ? currentUser.getChannel().getId() : 0);
		Map<String, String> configs = new LinkedHashMap<>();
		if (kind != null) {
			// For example, "ptv" gives the configs {ptv=1}, while a group call sends an empty map.
			configs.put(kind, "1");
		}
		if ("broadcast".equals(kind)) {
			// A broadcast also sends the picked ids joined by commas. Users 4 and 9 give
			// {broadcast=1, broadcast_user=4,9}, in that order because the map is a LinkedHashMap.
			configs.put("broadcast_user", userIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
		}
		dgucPlugin.createDynamicCallWithConfigs(dynamicCall, false, configs);
		// Clearing the picks fires the userList listener, which redraws the check boxes, and the
		// bindings disable the buttons.
		userList.clear();
	}

	/**
	 * The ListView reuses each cell for different users. getItem is read at click time, so the
	 * check box acts on the row's current user.
	 */
	private final class UserCell extends ListCell<User> {
		private final CheckBox checkBox = new CheckBox();

		UserCell() {
			checkBox.setOnAction(e -> {
				User user = getItem();
				if (user == null) {
					return;
				}
				if (checkBox.isSelected()) {
					if (!userList.contains(user)) {
						userList.add(user);
					}
				} else {
					userList.remove(user);
				}
			});
		}

		@Override
		protected void updateItem(User user, boolean empty) {
			super.updateItem(user, empty);
			if (empty || user == null) {
				setGraphic(null);
				setText(null);
			} else {
				// The box state is rebuilt from userList each time the cell is reused, so it never
				// carries another row's pick.
				checkBox.setSelected(userList.contains(user));
				setGraphic(checkBox);
				setText(user.getName());
			}
		}
	}

	// ------------------------------------------------------------------ user observer

	private void refreshLater() {
		// Observer callbacks may arrive off the FX thread, and the observable lists are changed
		// only on it.
		if (Platform.isFxApplicationThread()) {
			refresh();
		} else {
			Platform.runLater(this::refresh);
		}
	}

	@Override
	public void onUserAdded(User user) {
		refreshLater();
	}

	@Override
	public void onUsersAdded(Collection<User> users) {
		refreshLater();
	}

	@Override
	public void onUserUpdated(User user) {
		refreshLater();
	}

	@Override
	public void onUserRemoved(User user) {
		refreshLater();
	}

	@Override
	public void removeAllUsers() {
		// The clear is always deferred, even on the FX thread, and empties everything without
		// consulting the user manager.
		Platform.runLater(() -> {
			candidates.clear();
			userList.clear();
			myCalls.clear();
			tempChannelsCount.set(0);
		});
	}
}
