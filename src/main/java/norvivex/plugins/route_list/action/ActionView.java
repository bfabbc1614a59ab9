/*
 * Builds the toolbar that sits above a route list: two caption labels on the left act as tabs, and
 * a row of buttons plus a user counter sits on the right. Each click is turned into a call on one
 * of the callbacks given to the constructor. The two filter buttons report their new on/off state,
 * which is read from whether the "selected" style class is present. The settings button opens a
 * non-blocking dialog over column records that a callback supplies, then feeds the edited records
 * back through the same callback. Callers set the counter and the call button state with
 * updateCounter, and wire the call button with setOnTalkButtonClick.
 */
package norvivex.plugins.route_list.action;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.dc.component.button.SvgButton;
import norvivex.plugins.route_list.RouteListPlugin;
import norvivex.plugins.route_list.list.RouteListSettingsDialog;
import norvivex.ui.dialogs.StaticDialogsNames;

/**
 * Anchors the caption box to the left edge and the button box to the right edge, so the two groups
 * stay apart as the pane widens.
 */
public class ActionView extends AnchorPane {
  /**
   * SVG path strings read from the shared bundle; svgButton is kept because updateCounter redraws
   * the call button icon from it in a new colour.
   */
  private final String svgButton = Globals.SVG_BUNDLE.getString("route_list_call_button");
  private final String svgSettings = Globals.SVG_BUNDLE.getString("route_list_settings");
  private final String svgHideUser = Globals.SVG_BUNDLE.getString("route_list_hide_user");
  private final String svgFilter = Globals.SVG_BUNDLE.getString("route_list_filter");
  private final String svgUsers = Globals.SVG_BUNDLE.getString("route_list_user");

  private final Label counter = new Label();
  private final SvgButton callButton = new SvgButton(svgButton);
  private final SvgButton settingsButton = new SvgButton(svgSettings);
  private final SvgButton hideUserButton = new SvgButton(svgHideUser);
  private final SvgButton filterButton = new SvgButton(svgFilter);
  /**
   * Shares the filter icon with filterButton; the two buttons differ only in label text and in
   * which callback they drive.
   */
  private final SvgButton filterOfflineButton = new SvgButton(svgFilter);

  public ActionView(
      Consumer<Boolean> onFilterSwitch,
      Consumer<Boolean> onFilterOfflineSwitch,
      Consumer<Boolean> onHideUserSwitch,
      Runnable onHideSelectedAction,
      Consumer<ArrayList<ColumnRecord>> forColumnModel) {
    this.getStyleClass().add("action-view");

    // Lets the pane stretch to fill a VBox or HBox parent.
    VBox.setVgrow(this, Priority.ALWAYS);
    HBox.setHgrow(this, Priority.ALWAYS);

    callButton.setText(" " + RouteListPlugin.getResourceByName("group_talk"));
    callButton.setLayoutY(8);

    settingsButton.setText(" " + RouteListPlugin.getResourceByName("button_settings"));
    settingsButton.setLayoutY(8);
    settingsButton.setCursor(Cursor.cursor("hand"));
    settingsButton.getStyleClass().addAll("tool_button");
    settingsButton.setCursor(Cursor.HAND);

    settingsButton.setOnMouseClicked((MouseEvent e) -> {
      onSettingsClicked(forColumnModel);

    });

    filterButton.setText(" " + RouteListPlugin.getResourceByName("button_filter"));
    filterButton.setLayoutY(8);
    filterButton.setCursor(Cursor.cursor("hand"));
    // Both filter buttons start with "selected", so the first click on either one removes the
    // class and passes false to its callback.
    filterButton.getStyleClass().addAll("tool_button", "selected");
    filterButton.setCursor(Cursor.HAND);

    filterButton.setOnMouseClicked((MouseEvent e) -> {
      // toggleSvgButton flips the style class and returns the new state, and that state becomes
      // the callback argument.
      onFilterSwitch.accept(toggleSvgButton(filterButton));
    });

    filterOfflineButton.setText(" " + RouteListPlugin.getResourceByName("button_offline_filter"));
    filterOfflineButton.setLayoutY(8);
    filterOfflineButton.setCursor(Cursor.cursor("hand"));
    filterOfflineButton.getStyleClass().addAll("tool_button", "selected");
    filterOfflineButton.setCursor(Cursor.HAND);

    filterOfflineButton.setOnMouseClicked((MouseEvent e) -> {
      onFilterOfflineSwitch.accept(toggleSvgButton(filterOfflineButton));
    });

    hideUserButton.setText(" " + RouteListPlugin.getResourceByName("button_hide_user"));
    hideUserButton.setLayoutY(8);
    hideUserButton.setCursor(Cursor.cursor("hand"));
    hideUserButton.getStyleClass().addAll("tool_button");
    hideUserButton.setCursor(Cursor.HAND);

    hideUserButton.setOnMouseClicked((MouseEvent e) -> {
      // This button is not a toggle: it runs the action and leaves its own style unchanged.
      onHideSelectedAction.run();
    });

    // The argument order sets the left-to-right order, so the counter sits between the settings
    // and call buttons.
    HBox buttonBox =
        new HBox(filterButton, filterOfflineButton, hideUserButton, settingsButton, counter, callButton);
    buttonBox.getStyleClass().add("hbox");
    AnchorPane.setRightAnchor(buttonBox, 0.);


    var titleLabel = new Label(RouteListPlugin.getResourceByName("title"));
    // The title label starts as the selected tab.
    titleLabel.getStyleClass().addAll("caption", "selected");
    titleLabel.setCursor(Cursor.HAND);
    var hiddenUsersLabel = new Label(RouteListPlugin.getResourceByName("hidden_users"));
    hiddenUsersLabel.getStyleClass().addAll("caption");
    hiddenUsersLabel.setCursor(Cursor.HAND);

    // The title tab passes true to onHideUserSwitch and the hidden-users tab passes false;
    // clicking the tab that is already active runs its callback again.
    titleLabel.setOnMouseClicked((e) -> onSelectTab(titleLabel, hiddenUsersLabel, () -> onHideUserSwitch.accept(true)));
    hiddenUsersLabel.setOnMouseClicked((e) -> onSelectTab(hiddenUsersLabel, titleLabel, () -> onHideUserSwitch.accept(false)));
    var captionBox = new HBox(titleLabel, hiddenUsersLabel);
    captionBox.getStyleClass().add("caption-hbox");

    AnchorPane.setLeftAnchor(captionBox, 10.);
    callButton.setCursor(Cursor.cursor("hand"));
    callButton.getStyleClass().addAll("tool_button", "call_button");

    SVGPath usersIcon = new SVGPath();
    usersIcon.setContent(svgUsers);
    // Fixed grey fill for the counter's user icon.
    usersIcon.setFill(Color.web("#B5B5B5"));

    counter.setGraphic(usersIcon);
    counter.getStyleClass().add("counter");
    getChildren().addAll(captionBox, buttonBox);
  }

  /**
   * Uses the callback twice: first to fill an empty list with the current columns, then, when the
   * dialog's completion runnable runs, to pass that same list back.
   */
  private void onSettingsClicked(Consumer<ArrayList<ColumnRecord>> forColumnModel) {
    var columnRecordsIn = new ArrayList<ColumnRecord>();
    forColumnModel.accept(columnRecordsIn);
    var dialog = new RouteListSettingsDialog(columnRecordsIn, () -> {
      Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.ROUTE_LIST_TABLE_SETTINGS);
      // The dialog is closed by name before the records are applied, and an empty list is not
      // passed back.
      if (!columnRecordsIn.isEmpty()) forColumnModel.accept(columnRecordsIn);
    });

    // Shown under the same name that the completion runnable uses to close it.
    Globals.DIALOGS_SERVICE.showNonBlockingDialog(
            StaticDialogsNames.ROUTE_LIST_TABLE_SETTINGS,
            null, null,
            dialog.getView(),
            null, "");
  }

  /**
   * Removes the class, then adds it back only if it was absent, so at most one "selected" entry
   * remains; e.g. a button that has the class ends without it and the method returns false.
   */
  private boolean toggleSvgButton(SvgButton filterButton) {
    var isSelected = filterButton.getStyleClass().contains("selected");
    filterButton.getStyleClass().remove("selected");
    if (!isSelected) filterButton.getStyleClass().add("selected");
    return !isSelected;
  }

  /**
   * Clears "selected" on both labels before adding it to the clicked one, so of the pair only the
   * clicked label ends up holding the class.
   */
  private void onSelectTab(Label selectedLabel, Label otherLabel, Runnable doing) {
    selectedLabel.getStyleClass().remove("selected");
    otherLabel.getStyleClass().remove("selected");
    selectedLabel.getStyleClass().add("selected");
    doing.run();
  }

  /**
   * Always resets the call button to grey and disabled first, and re-enables it only when count is
   * above zero and allow is true; e.g. count 3 with allow false stays disabled.
   */
  public void updateCounter(int count, boolean allow) {
    counter.setText("" + count);
    // Handle enable/disable state
    callButton.getStyleClass().remove("active");
    callButton.updateSvgIcon(svgButton, Color.rgb(200, 200, 200),Color.rgb(200, 200, 200), 1);
    callButton.setDisable(true);
    if (count > 0 && allow) {
      callButton.getStyleClass().add("active");
      callButton.updateSvgIcon(svgButton, Color.rgb(243, 243, 243), Color.rgb(243, 243, 243), 1);
      callButton.setDisable(false);
    }
  }

  public void setOnTalkButtonClick(Consumer<String> onTalkButtonClicked) {
    // Replaces any earlier handler; the consumer always receives an empty string.
    callButton.setOnAction(e -> onTalkButtonClicked.accept(""));
  }
}
