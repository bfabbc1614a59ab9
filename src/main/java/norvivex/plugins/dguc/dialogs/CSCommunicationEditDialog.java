/*
 * Builds a dialog that creates or edits a cross-server connection, filled from the given
 * connection and the extra points. It returns a new connection DTO on OK and null on cancel. Only
 * points on the local trunk map onto the channel list; points on other trunks are held aside and
 * copied into the result unchanged. The local trunk and the trunk lookups come from the trunk
 * service's kept list, so that list must already hold the trunks for local points to be
 * recognised.
 */
package norvivex.plugins.dguc.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionService;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkDto;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkService;

/**
 * Edits a connection (or a new one, when given null): its name, priority and the channels of this
 * server it joins. Points on other trunks are kept; the given new points are preselected.
 */
public class CSCommunicationEditDialog extends Dialog<CSConnectionDto> {

    public CSCommunicationEditDialog(CSConnectionDto connection, Collection<CSConnectionDto.CSConnectionPointDto> newPoints,
                                     CSConnectionService connectionService, CSTrunkService trunkService) {
        setTitle(DGUCPlugin.getResourceByName(connection == null ? "communication_new" : "communication_edit"));
        TextField name = new TextField(connection != null ? connection.getName() : "");
        name.setId("csName");
        // The spinner allows values from 0 to 100, and a missing priority starts at 0.
        Spinner<Integer> priority = new Spinner<>(0, 100, connection != null && connection.getPriority() != null ? connection.getPriority() : 0);
        priority.setEditable(true);
        ListView<Channel> channels = new ListView<>();
        channels.setId("csChannels");
        channels.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channels.setPrefHeight(200);
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        // Every channel known to the channel plugin is offered, not only the channels already in
        // the connection.
        channels.getItems().setAll(channelPlugin.getChannels());
        channels.setCellFactory(view -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(Channel channel, boolean empty) {
                super.updateItem(channel, empty);
                // Empty cells are cleared so that a reused cell does not keep an old name.
                setText(empty || channel == null ? null : channel.getName());
            }
        });
        // With no local trunk in the kept list this stays null, and the points built on save then
        // carry a null trunk id.
        CSTrunkDto localTrunk = trunkService.getTrunks().stream().filter(trunkService::localTrunkFilter).findFirst().orElse(null);
        List<CSConnectionDto.CSConnectionPointDto> kept = new ArrayList<>();
        List<CSConnectionDto.CSConnectionPointDto> shown = new ArrayList<>();
        // Existing points come first and the new ones follow. A channel that appears in both is
        // just selected twice and gives no duplicate.
        if (connection != null && connection.getPoints() != null) {
            shown.addAll(connection.getPoints());
        }
        if (newPoints != null) {
            shown.addAll(newPoints);
        }
        for (CSConnectionDto.CSConnectionPointDto point : shown) {
            Channel channel = point.getChannelId() != null ? channelPlugin.getChannel(point.getChannelId()) : null;
            // Example: a point on the local trunk whose channel 12 the channel plugin knows
            // selects channel 12. A point whose trunk is not in the kept list fails the local test
            // and is kept as it is. A local point whose channel is missing or unknown matches
            // neither branch and is left out of the result.
            if (trunkService.localTrunkFilter(trunkService.getExistedById(point.getTrunkId())) && channel != null) {
                channels.getSelectionModel().select(channel);
            } else if (!trunkService.localTrunkFilter(trunkService.getExistedById(point.getTrunkId()))) {
                kept.add(point);
            }
        }

        GridPane grid = new GridPane(8, 8);
        grid.addRow(0, new Label(DGUCPlugin.getResourceByName("column_name")), name);
        grid.addRow(1, new Label(DGUCPlugin.getResourceByName("column_priority")), priority);
        grid.addRow(2, new Label(DGUCPlugin.getResourceByName("column_points")), channels);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // OK stays disabled while the name text is empty. The text is trimmed only when the result
        // is built.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(name.textProperty().isEmpty());

        setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return null;
            }
            CSConnectionDto result = new CSConnectionDto();
            if (connection != null) {
                // Keeping the id marks the result as the same connection; a new connection gets no
                // id here.
                result.setId(connection.getId());
            }
            result.setName(name.getText().trim());
            result.setPriority(priority.getValue());
            // Kept foreign points come first, followed by one new local point per selected
            // channel, so deselecting a channel drops its point.
            List<CSConnectionDto.CSConnectionPointDto> points = new ArrayList<>(kept);
            for (Channel channel : channels.getSelectionModel().getSelectedItems()) {
                CSConnectionDto.CSConnectionPointDto point = new CSConnectionDto.CSConnectionPointDto();
                point.setTrunkId(localTrunk != null ? localTrunk.getId() : null);
                point.setChannelId(channel.getId());
                point.setChannelName(channel.getName());
                points.add(point);
            }
            result.setPoints(points);
            return result;
        });
    }
}
