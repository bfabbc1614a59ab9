/*
 * Backs a JavaFX table of cross-server connections. It keeps an observable list that a name-sorted
 * view feeds to the table, and routes new, edit, delete and refresh actions through a connection
 * service whose callbacks update that list. start() loads the list, registers with the channel
 * plugin as a listener and starts the service; stop() undoes the last two and clears the started
 * flag that the auto-refresh timer checks. A channel add, update or remove redraws the table when
 * a point on a local trunk refers to that channel. A right-click menu on a refresh button switches
 * between a one-off refresh and a periodic timer.
 */
package norvivex.plugins.dguc.cross_server;

import java.util.Collection;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionService;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkService;
import norvivex.plugins.dguc.dialogs.CSCommunicationEditDialog;

public class CSConnectionsController implements ChannelServiceListener {
	private static final Logger logger = LoggerFactory.getLogger(CSConnectionsController.class.getName());

	private final CSTrunkService crossServerTrunkService;
	private final CSConnectionService crossServerConnectionService;

	private final CSConnectionsTable csConnectionsTable = new CSConnectionsTable();

	/**
	 * Source list that every add, remove and setAll goes to; the table only shows it through
	 * sortedList, so nothing writes to the sorted view directly.
	 */
	private  final ObservableList<CSConnectionDto> crossServerConnections = FXCollections.observableArrayList();
	/**
	 * Plain String order by name, so "Beta" sorts before "alpha" because uppercase letters come
	 * first.
	 */
	private final SortedList<CSConnectionDto> sortedList = new SortedList<>(
			crossServerConnections, (o1, o2) -> o1.getName().compareTo(o2.getName()));

	private VBox vBoxView;

	/**
	 * Null while no auto-refresh runs; choosing a new period cancels and replaces it, so at most
	 * one timer is kept here.
	 */
	private Timer refreshTimer = null;

	/**
	 * Read by the timer thread, so after stop() the next tick cancels auto-refresh.
	 */
	private boolean started;

	public ObservableList<CSConnectionDto> getCrossServerConnections() {
		return crossServerConnections;
	}

	public CSTrunkService getCrossServerTrunkService() {
		return crossServerTrunkService;
	}

	public CSConnectionService getCrossServerConnectionService() {
		return crossServerConnectionService;
	}

	/**
	 * Creates its own connection service from the given hole and trunk services; the view is built
	 * here, so getView() works before start().
	 */
	public CSConnectionsController(CSLocalHoleService localHoleService, CSTrunkService crossServerTrunkService) {
		this.crossServerTrunkService = crossServerTrunkService;
		crossServerConnectionService = new CSConnectionService(localHoleService, crossServerTrunkService);

		buildView();
	}

	private void buildView() {
		csConnectionsTable.initializeColumns();
		csConnectionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		csConnectionsTable.setItems(sortedList);
		VBox.setVgrow(csConnectionsTable, Priority.ALWAYS);

		vBoxView = new VBox(csConnectionsTable);

		csConnectionsTable.setOnMouseClicked(this::onTableMouseClicked);
	}

	/**
	 * A double-click only opens the editor when a row is selected; it passes no event and no new
	 * points.
	 */
	private void onTableMouseClicked(MouseEvent mouseEvent) {
		CSConnectionDto selectedItem = csConnectionsTable.getSelectionModel().getSelectedItem();
		if (mouseEvent.getClickCount() == 2 && selectedItem != null) {
			actionEdit(null, null);
		}
	}

	public Pane getView() {
		return vBoxView;
	}

	/**
	 * The list is filled from the service's csGetAll callback, and cleared if the load fails.
	 */
	public void start() {
		crossServerConnectionService.csGetAll(
				(resultCode, list) -> {
					crossServerConnections.setAll(list);
					// The table shows the sorted view from the start; setting it again changes nothing.
					csConnectionsTable.setItems(sortedList);
				},
				failReason -> crossServerConnections.clear()
		);

		Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).addListener(this);

		crossServerConnectionService.start();

		started = true;
	}

	public void stop() {
		crossServerConnectionService.stop();
		Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).removeListener(this);

		started = false;
	}

	/**
	 * A null first argument opens the dialog for a new connection; on confirmation the connection
	 * returned by csAdd is appended and the sorted view places it. Failures are logged and shown
	 * to the user.
	 */
	public void actionNew(ActionEvent actionEvent, Collection<CSConnectionDto.CSConnectionPointDto> newPoints) {
		CSCommunicationEditDialog csCommunicationEditDialog = new CSCommunicationEditDialog(
				null, newPoints, crossServerConnectionService, crossServerTrunkService
		);

		Optional<CSConnectionDto> result = csCommunicationEditDialog.showAndWait();
		if (result.isPresent()) {
			crossServerConnectionService.csAdd(
					result.get(),
					connection -> crossServerConnections.add(connection),
					message -> {
						logger.error(message);
						Globals.NOTIFICATION_MANAGER.error(message);
					}
			);
		}
	}

	/**
	 * Returns silently without a selection. On success the returned fields are copied onto the
	 * selected object instead of replacing it. The list therefore raises no change event, which is
	 * why refresh() is called to redraw the cells.
	 */
	public void actionEdit(ActionEvent actionEvent, Collection<CSConnectionDto.CSConnectionPointDto> newPoints) {
		CSConnectionDto selectedItem = csConnectionsTable.getSelectionModel().getSelectedItem();
		if (selectedItem == null) return;

		CSCommunicationEditDialog csCommunicationEditDialog = new CSCommunicationEditDialog(
				selectedItem, newPoints, crossServerConnectionService, crossServerTrunkService
		);

		Optional<CSConnectionDto> result = csCommunicationEditDialog.showAndWait();
		if (result.isPresent()) {
			crossServerConnectionService.csUpdate(
					result.get(),
					updated -> {
						selectedItem.setName(updated.getName());
						selectedItem.setPriority(updated.getPriority());
						selectedItem.setPoints(updated.getPoints());

						csConnectionsTable.refresh();
					},
					message -> Globals.NOTIFICATION_MANAGER.error(message)
			);
		}
	}

	/**
	 * Deletes by id only after the user confirms. On success the same instance is removed from the
	 * source list.
	 */
	public void actionRemove(ActionEvent actionEvent) {
		CSConnectionDto selectedItem = csConnectionsTable.getSelectionModel().getSelectedItem();
		if (selectedItem == null) return;

		if (Globals.NOTIFICATION_MANAGER.showConfirmationDialog(
				DGUCPlugin.getResourceByName("communication_delete_dialog"),
				DGUCPlugin.getResourceByName("communication_delete_sure"),
				"")
		) {
			crossServerConnectionService.csDelete(
					selectedItem.getId(),
					() -> crossServerConnections.remove(selectedItem),
					message -> {
					}
			);
		}
	}

	/**
	 * A reload replaces every item with new objects, so the old selection is looked up by id in
	 * the new list. For example, if the row with id 7 was selected, the fresh object with id 7
	 * gets selected. If nothing matches, the old object is passed to select().
	 */
	public void actionRefresh(ActionEvent ignored) {

		crossServerConnectionService.csGetAll((resultCode, list) -> {
			CSConnectionDto selectedItem = csConnectionsTable.getSelectionModel().getSelectedItem();
			if (selectedItem != null) {
				for (CSConnectionDto item : list) {
					if (item.getId().equals(selectedItem.getId())) {
						selectedItem = item;
						break;
					}
				}
			}

			// Effectively final copy so the runLater lambda can capture it.
			CSConnectionDto si = selectedItem;
			// The list is replaced and the selection restored on the FX thread, in that order, so
			// the selected item is already in the table.
			Platform.runLater(() -> {
				try {
					crossServerConnections.setAll(list);
					csConnectionsTable.getSelectionModel().select(si);
				} catch (Exception e) {
				}
			});
		},
				failReason -> crossServerConnections.clear()
		);
	}

	/**
	 * Refreshes once and turns auto-refresh off. Label and tooltip go back to plain refresh, and
	 * any pending highlight class is removed.
	 */
	public void actionRefreshAndStopAuto(Button button) {
		actionRefresh(null);
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = null;
		button.setText(Globals.getLocalisedString("refresh"));
		button.setTooltip(null);
		Platform.runLater(() -> button.getStyleClass().remove("on-refreshing"));
	}

	/**
	 * Only a secondary click opens the menu. Each item casts the event source to Button, so this
	 * handler must sit on a Button.
	 */
	public void mouseRefresh(MouseEvent mouseEvent) {
		if (mouseEvent.getButton() == MouseButton.SECONDARY) {
			MenuItem miUpdate = new MenuItem(Globals.getLocalisedString("refresh"));
			miUpdate.setOnAction(event -> actionRefreshAndStopAuto((Button) mouseEvent.getSource()));
			MenuItem mi30sec = new MenuItem(DGUCPlugin.getResourceByName("auto-refresh-30s"));
			mi30sec.setOnAction(event -> actionAutoRefresh((Button) mouseEvent.getSource(), mi30sec.getText(), 30));
			MenuItem mi1min = new MenuItem(DGUCPlugin.getResourceByName("auto-refresh-1m"));
			mi1min.setOnAction(event -> actionAutoRefresh((Button) mouseEvent.getSource(), mi1min.getText(), 60));
			ContextMenu contextMenu = new ContextMenu(
					miUpdate, new SeparatorMenuItem(), mi30sec, mi1min
			);
			contextMenu.show((Node) mouseEvent.getSource(), Side.RIGHT, 0, 0);
		}
	}

	/**
	 * Cancels any earlier timer first. The first tick comes after one full period, so 30 gives a
	 * 30000 ms delay and then runs every 30000 ms.
	 */
	private void actionAutoRefresh(Button button, String text, int seconds) {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		button.setText(DGUCPlugin.getResourceByName("auto-refresh"));
		button.setTooltip(new Tooltip(text));

		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Once stop() has run, the task cancels its own timer and clears the field from
				// the timer thread.
				if (!started) {
					refreshTimer.cancel();
					refreshTimer = null;
					return;
				}

				actionRefresh(null);
				// briefly highlight the button to show a refresh happened
				Platform.runLater(() -> {
					button.getStyleClass().add("on-refreshing");
					// The 300 ms pause runs on its own thread so the FX thread is not blocked;
					// removal of the class goes back through runLater.
					new Thread(() -> {
						try {
							Thread.sleep(300);
						} catch (Exception ignored) {
						}
						Platform.runLater(() -> button.getStyleClass().remove("on-refreshing"));
					}).start();
				});
			}
		}, seconds * 1000L, seconds * 1000L);
	}

	public void selectConnection(CSConnectionDto connectionDto) {
		csConnectionsTable.getSelectionModel().select(connectionDto);
	}

	//========== ChannelServiceListener implementation

	@Override
	public void onChannelAdded(Channel channel) {
		checkAllConnections(channel);
	}

	@Override
	public void onChannelUpdated(Channel channel) {
		checkAllConnections(channel);
	}

	@Override
	public void onChannelRemoved(Channel channel) {
		checkAllConnections(channel);
	}

	/**
	 * Only points whose trunk passes localTrunkFilter count, and a point with a null channel id
	 * never matches. The first match redraws the table once and stops the scan.
	 */
	private void checkAllConnections(Channel channel) {
		for (CSConnectionDto crossServerConnection : crossServerConnections) {
			for (CSConnectionDto.CSConnectionPointDto csPoint : crossServerConnection.getPoints()) {
				if (crossServerTrunkService.localTrunkFilter(
						crossServerTrunkService.getExistedById(csPoint.getTrunkId())
				)) {
					if (csPoint.getChannelId() != null && csPoint.getChannelId().equals(channel.getId())) {
						csConnectionsTable.refresh();
						return;
					}
				}
			}
		}
	}

	//========== end of ChannelServiceListener implementation

	public void onCSUpdated(CSConnectionDto csConnection) {
		// Matches by id and updates only the first hit in place, keeping the object and its
		// selection. An unknown id changes nothing.
		Optional<CSConnectionDto> optCSConn = crossServerConnections.stream()
				.filter(dto -> dto.getId().equals(csConnection.getId()))
				.findFirst();

		optCSConn.ifPresent(existing -> {
			existing.setName(csConnection.getName());
			existing.setPriority(csConnection.getPriority());
			existing.setPoints(csConnection.getPoints());
			csConnectionsTable.refresh();
		});
	}
}
