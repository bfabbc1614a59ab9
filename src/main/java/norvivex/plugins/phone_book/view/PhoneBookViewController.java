package norvivex.plugins.phone_book.view;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.journal.dialogs.NotificationDialogFactory;
import norvivex.model.User;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.phone_book.ColumnLayout;
import norvivex.plugins.phone_book.ColumnValues;
import norvivex.plugins.phone_book.CsvContacts;
import norvivex.plugins.phone_book.ImportedContacts;
import norvivex.plugins.phone_book.MergeIndex;
import norvivex.plugins.phone_book.PhoneBookColumns;
import norvivex.plugins.phone_book.PhoneBookPlugin;
import norvivex.plugins.phone_book.PhoneBookService;
import norvivex.plugins.phone_book.PhoneBookSettings;
import norvivex.plugins.phone_book.PhoneBookWriter;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.AddressingMode;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.TetraAddressFormatter;
import norvivex.plugins.sip_bridge.model.VCard;

/**
 * Programmatic controller for the Phone Book main panel. Builds the view, drives contact editing
 * and calling, and handles contact import/export.
 */
public class PhoneBookViewController {

  private static final Logger logger = LoggerFactory.getLogger(PhoneBookViewController.class);

  // The columns, by their position. Filters, sorting and the dialogs name a column by one of these
  // indices; the order the user sees them in may differ.
  private static final int COL_CATEGORY = 0;
  private static final int COL_DESCRIPTION = 1;
  private static final int COL_NAME = 2;
  private static final int COL_ADDINFO = 3;
  private static final int COL_NUMBER = 4;

  // Appended to new UIDs so that two made within the same nanosecond still differ.
  private static final AtomicLong UID_SEQUENCE = new AtomicLong();

  // How many rejected contacts and reasons a message names before falling back to a count.
  private static final int REJECTIONS_LISTED = 5;

  // Server messages longer than this are cut off in the dialogs.
  private static final int REASON_MAX_LENGTH = 200;

  private final PhoneBookService service;
  private final PhoneBookView view = new PhoneBookView();
  private final TableView<VCard> table = new TableView<>();
  private final Button callButton = new Button();
  private Button createButton;
  private Button importButton;
  private Button exportButton;
  private Button columnsButton;
  // keyed by the column's position, not the displayed one
  private final Map<Integer, String> textFilters = new HashMap<>();
  private final Map<Integer, String> dropFilters = new HashMap<>();
  // sortCol holds the position of the column being sorted
  private int sortCol = -1;
  private SortDir sortDir = SortDir.NONE;

  private final List<SVGPath> sortIcons = new ArrayList<>();
  private final List<SVGPath> filterIcons = new ArrayList<>();
  private final List<Label> colTitles = new ArrayList<>();
  private final List<TableColumn<VCard, String>> columns = new ArrayList<>();
  private ColumnLayout layout = ColumnLayout.defaults();

  // Repaints the headers when the synced column titles change.
  private final ChangeListener<List<String>> titlesListener =
      (observable, oldTitles, newTitles) -> Platform.runLater(this::applyTitles);

  // Filtered view of the contacts; its predicate is rebuilt from the active filters.
  private FilteredList<VCard> filtered;
  // The sorted view the table shows; sorting is driven by our own comparator.
  private SortedList<VCard> sorted;
  private PhoneBookFilterPanel filterPanel;
  private PhoneBookProgressPanel progressPanel;
  // cell text per column position
  private final List<Function<VCard, String>> extractors =
      List.of(
          vc -> vc.org != null ? vc.org : "", // COL_CATEGORY (0)
          vc -> vc.note != null ? vc.note : "", // COL_DESCRIPTION (1)
          vc -> vc.fn != null ? vc.fn : "", // COL_NAME (2)
          vc -> vc.title != null ? vc.title : "", // COL_ADDINFO (3)
          vc ->
              vc.tels.stream()
                  .filter(t -> t != null && t.value() != null && !t.value().isBlank())
                  .map(VCard.Tel::value)
                  .collect(Collectors.joining(", "))); // COL_NUMBER (4)

  /**
   * Creates the controller and builds the view.
   *
   * @param service the Phone Book service used for contact I/O
   */
  public PhoneBookViewController(PhoneBookService service) {
    this.service = service;
    buildView();
  }

  private void buildView() {
    view.getContent().getChildren().addAll(buildActionBar(), buildTable());
    // clicking a transparent part of the overlay dismisses an open filter panel
    view.getOverlay().setOnMouseClicked(e -> hideFilterPanel());
  }

  private AnchorPane buildActionBar() {
    AnchorPane bar = new AnchorPane();
    bar.getStyleClass().add("phone-book-action-view");

    Label titleLabel = new Label(PhoneBookPlugin.getResourceByName("title"));
    titleLabel.getStyleClass().add("phone-book-title-badge");
    HBox leftBar = new HBox(titleLabel);
    leftBar.setAlignment(Pos.CENTER_LEFT);
    leftBar.setPadding(new Insets(0, 0, 0, 8));
    AnchorPane.setLeftAnchor(leftBar, 0.0);
    AnchorPane.setTopAnchor(leftBar, 0.0);
    AnchorPane.setBottomAnchor(leftBar, 0.0);

    // shown only for editors; setVisible(false) alone would not take the button out of layout
    createButton = new Button(PhoneBookPlugin.getResourceByName("create_contact"));
    createButton.setGraphic(makeSvgIcon("addIcon", 0.6, "phone-book-bar-icon"));
    createButton.getStyleClass().add("phone-book-create-button");
    createButton.setOnAction(e -> addContact());
    createButton.setVisible(false);
    createButton.setManaged(false);

    importButton = new Button(PhoneBookPlugin.getResourceByName("import_contacts"));
    importButton.setGraphic(makeSvgIcon("arrowUp", 0.6, "phone-book-bar-icon"));
    importButton.getStyleClass().add("phone-book-import-button");
    importButton.setOnAction(e -> importContacts());
    importButton.setVisible(false);
    importButton.setManaged(false);

    exportButton = new Button(PhoneBookPlugin.getResourceByName("export_contacts"));
    exportButton.setGraphic(makeSvgIcon("arrowDown", 0.6, "phone-book-bar-icon"));
    exportButton.getStyleClass().add("phone-book-import-button");
    exportButton.setOnAction(e -> exportContacts());
    exportButton.setVisible(false);
    exportButton.setManaged(false);

    SVGPath callIcon = makeSvgIcon("route_list_call_button", 1.6, "phone-book-call-icon");
    callButton.setGraphic(callIcon);
    callButton.getStyleClass().add("phone-book-call-button");
    callButton.setDisable(true);
    callButton.setTooltip(new Tooltip(PhoneBookPlugin.getResourceByName("call")));
    callButton.setOnAction(e -> initiateCall());

    // opens the column settings dialog
    columnsButton = new Button();
    columnsButton.setGraphic(makeSvgIcon("route_list_column", 1.0, "phone-book-bar-icon"));
    columnsButton.getStyleClass().add("phone-book-icon-button");
    columnsButton.setTooltip(
        new Tooltip(PhoneBookPlugin.getResourceByName("column_settings")));
    columnsButton.setOnAction(e -> openColumnSettings());

    HBox rightBar = new HBox(6, createButton, importButton, exportButton, columnsButton, callButton);
    rightBar.setAlignment(Pos.CENTER_RIGHT);
    rightBar.setPadding(new Insets(0, 8, 0, 0));
    AnchorPane.setRightAnchor(rightBar, 0.0);
    AnchorPane.setTopAnchor(rightBar, 0.0);
    AnchorPane.setBottomAnchor(rightBar, 0.0);

    bar.getChildren().addAll(leftBar, rightBar);
    return bar;
  }

  private TableView<VCard> buildTable() {
    // columns are built by their position; the layout below decides their order
    for (int index = 0; index < 5; index++) {
      columns.add(buildColumn(index, PhoneBookColumns.titleKey(index)));
    }
    layout = storedLayout();
    applyLayout();
    applyTitles();

    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    table.getStyleClass().add("phone-book-table");
    VBox.setVgrow(table, Priority.ALWAYS);

    // The predicate starts out accepting every contact. The filtered list must exist before
    // anything calls refreshFilter.
    filtered = new FilteredList<>(service.getContacts(), x -> true);
    sorted = new SortedList<>(filtered);
    table.setItems(sorted);

    table.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
      // The call button is enabled only while the selected contact has at least one non-blank
      // number.
      boolean hasPhone = n != null && n.tels.stream()
              .anyMatch(t -> t != null && t.value() != null && !t.value().isBlank());
      callButton.setDisable(!hasPhone);
    });

    // double-click opens the contact for editing; off entirely while nobody may edit
    table.setOnMouseClicked(event -> {
      // canEdit is checked on every double-click, so rights that change after connecting take
      // effect at once.
      if (event.getClickCount() == 2 && PhoneBookPlugin.canEdit()) {
        VCard sel = table.getSelectionModel().getSelectedItem();
        if (sel != null) {
          editContact(sel);
        }
      }
    });

    // right-click on a row offers copying its number or name
    table.setRowFactory(
        tableView -> {
          TableRow<VCard> row = new TableRow<>();
          ContextMenu rowMenu = new ContextMenu();
          rowMenu.getStyleClass().add("phone-book-dropdown-menu");

          MenuItem copyNumber =
              new MenuItem(PhoneBookPlugin.getResourceByName("copy_phone_number"));
          copyNumber.setOnAction(
              e -> {
                // The item is read when the menu is used, not when it is built, because a row is
                // reused for other contacts as the table scrolls.
                VCard vc = row.getItem();
                if (vc != null && !vc.tels.isEmpty()) {
                  String phone = vc.tels.get(0).value();
                  if (phone != null && !phone.isBlank()) {
                    copyToClipboard(phone);
                  }
                }
              });
          MenuItem copyName = new MenuItem(PhoneBookPlugin.getResourceByName("copy_name"));
          copyName.setOnAction(
              e -> {
                VCard vc = row.getItem();
                if (vc != null && vc.fn != null && !vc.fn.isBlank()) {
                  copyToClipboard(vc.fn);
                }
              });

          rowMenu.getItems().addAll(copyNumber, copyName);

          // no context menu on empty rows
          row.contextMenuProperty()
              .bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(rowMenu));

          return row;
        });

    // when the contacts change, drop dropdown filters whose value no longer exists
    service
        .getContacts()
        .addListener(
            (ListChangeListener<VCard>)
                c -> {
                  updateDropdownChoices();
                });
    return table;
  }

  /** Builds one column: header label, sort button and filter button. */
  private TableColumn<VCard, String> buildColumn(int index, String labelKey) {
    Function<VCard, String> extractor = extractors.get(index);

    TableColumn<VCard, String> col = new TableColumn<>();
    // sorting goes through the header's own sort button and the SortedList's comparator
    col.setSortable(false);
    col.setCellValueFactory(cellData -> new SimpleStringProperty(extractor.apply(cellData.getValue())));

    // Column name Label
    Label nameLabel = new Label(PhoneBookPlugin.getResourceByName(labelKey));
    nameLabel.getStyleClass().add("phone-book-col-title");
    colTitles.add(nameLabel);

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    // Sort button
    SVGPath sortSvg = new SVGPath();
    sortSvg.setContent(Globals.SVG_BUNDLE.getString("icon_order_arrow"));
    sortSvg.getStyleClass().add("phone-book-col-action-icon");
    sortIcons.add(sortSvg);
    Button sortBtn = new Button();
    sortBtn.setGraphic(sortSvg);
    sortBtn.getStyleClass().add("phone-book-icon-button");
    sortBtn.setOnAction(e -> toggleSort(index));

    // Filter button
    SVGPath filterSvg = new SVGPath();
    filterSvg.setContent(Globals.SVG_BUNDLE.getString("route_list_filter"));
    filterSvg.getStyleClass().add("phone-book-col-action-icon");
    filterIcons.add(filterSvg);
    Button filterBtn = new Button();
    filterBtn.setGraphic(filterSvg);
    filterBtn.getStyleClass().add("phone-book-icon-button");
    filterBtn.setOnAction(e -> showFilterPanel(index, extractor, filterBtn));

    HBox header = new HBox(4, nameLabel, spacer, sortBtn, filterBtn);
    header.getStyleClass().add("phone-book-col-header");
    header.setAlignment(Pos.CENTER_LEFT);
    header.setPadding(new Insets(0, 4, 0, 6));
    header.prefWidthProperty().bind(col.widthProperty());
    col.setGraphic(header);
    col.setText("");
    return col;
  }

  // ---------------------------------------------------------------------------
  // Columns: which ones and in what order
  // ---------------------------------------------------------------------------

  private static PhoneBookSettings settings() {
    return NorvivexDC.SETTINGS.getSettings(PhoneBookSettings.class);
  }

  /** The layout stored in the settings, or the defaults when it cannot be read. */
  private static ColumnLayout storedLayout() {
    try {
      return settings().getColumnLayout();
    } catch (Exception e) {
      // Any failure reading the settings falls back to the default layout, so the table is always
      // built.
      logger.warn("phone book column layout could not be read: {}", e.toString());
      return ColumnLayout.defaults();
    }
  }

  /** The titles in effect: the synced ones where set, the defaults everywhere else. */
  private List<String> currentTitles() {
    return PhoneBookColumns.titles(service.getColumnTitles(), PhoneBookColumns.defaultTitles());
  }

  /** Paints the current titles into the column headers. */
  private void applyTitles() {
    List<String> titles = currentTitles();
    for (int index = 0; index < colTitles.size(); index++) {
      // If fewer titles than columns come back, the remaining headers keep their text.
      if (index < titles.size()) {
        colTitles.get(index).setText(titles.get(index));
      }
    }
  }

  /** Puts the table's columns into the layout's order and visibility. */
  private void applyLayout() {
    table.getColumns().clear();
    // The columns are cleared and added again in the layout's order. Hidden columns stay in the
    // table with visible set to false.
    for (int index : layout.order()) {
      TableColumn<VCard, String> column = columns.get(index);
      column.setVisible(layout.isVisible(index));
      table.getColumns().add(column);
    }
  }

  /** Applies the layout chosen in the dialog and stores it. */
  private void chooseLayout(ColumnLayout next) {
    applyLayout(next);
    storeLayout(next);
  }

  /** Shows a layout, clearing the filters and the sort of columns that were just hidden. */
  private void applyLayout(ColumnLayout next) {
    for (int index = 0; index < 5; index++) {
      // This compares the old layout with the next one, so it must run before layout is replaced
      // below. A hidden column's filter and sort are cleared because the user could no longer see
      // or reset them from its header.
      if (layout.isVisible(index) && !next.isVisible(index)) {
        textFilters.remove(index);
        dropFilters.remove(index);
        updateFilterIcon(index);
        if (sortCol == index) {
          clearSort();
        }
      }
    }
    layout = next;
    applyLayout();
    // re-apply the remaining filters
    refreshFilter();
  }

  /** Stores the layout in the settings; a failure is only logged. */
  private void storeLayout(ColumnLayout next) {
    try {
      settings().putColumnLayout(next);
    } catch (Exception e) {
      logger.warn("phone book column layout could not be stored: {}", e.toString());
    }
  }

  /** Opens the column settings dialog; a saved layout is applied and stored. */
  private void openColumnSettings() {
    hideFilterPanel();
    PhoneBookColumnsDialog dialog = new PhoneBookColumnsDialog(layout, currentTitles());
    dialog.setOnSave(this::chooseLayout);
    Globals.DIALOGS_SERVICE.showNonBlockingDialog(
        "phone_book_columns_dialog",
        Globals.SERVICE.getPluginManager().getPlugin(PhoneBookPlugin.class),
        null,
        dialog.getWrapper(),
        null,
        (String[]) null);
  }

  // ---------------------------------------------------------------------------
  // Filtering and sorting
  // ---------------------------------------------------------------------------

  /** Rebuilds the predicate from all currently active filters. */
  private void refreshFilter() {
    filtered.setPredicate(
        vc -> {
          for (int i = 0; i < extractors.size(); i++) {
            String cell = extractors.get(i).apply(vc);
            String tFilt = textFilters.get(i);
            String dFilt = dropFilters.get(i);
            // Text filters match a case-insensitive substring, while dropdown filters need the
            // whole cell to match exactly. Every active filter must pass for the contact to be
            // shown.
            if (tFilt != null && !cell.toLowerCase().contains(tFilt.toLowerCase())) {
              return false;
            }
            if (dFilt != null && !dFilt.equals(cell)) {
              return false;
            }
          }
          return true;
        });
  }

  /** Toggles the "active" style on the filter icon when a filter for the column is set. */
  private void updateFilterIcon(int index) {
    SVGPath icon = filterIcons.get(index);
    boolean active = textFilters.containsKey(index) || dropFilters.containsKey(index);
    if (active) {
      // The check keeps the "active" class from being added twice, since this runs on every filter
      // change.
      if (!icon.getStyleClass().contains("active")) {
        icon.getStyleClass().add("active");
      }
    } else {
      icon.getStyleClass().remove("active");
    }
  }

  /** Resets sort icons to the neutral arrow and clears any "active" style. */
  private void resetSortIcons() {
    for (int i = 0; i < sortIcons.size(); i++) {
      sortIcons
          .get(i)
          .setContent(
              Globals.SVG_BUNDLE.getString("icon_order_arrow"));
      sortIcons.get(i).setScaleX(1.0);
      sortIcons.get(i).setScaleY(1.0);
      sortIcons.get(i).getStyleClass().remove("active");
      colTitles.get(i).getStyleClass().remove("active");
    }
  }

  /** Removes the comparator; the table shows unsorted. */
  private void clearSort() {
    sortCol = -1;
    sortDir = SortDir.NONE;
    resetSortIcons();
    sorted.setComparator(null);
  }

  /**
   * Cycles sort column/direction: column change starts at ASC; then ASC→DESC→NONE.
   *
   * @param index position of the column
   */
  private void toggleSort(int index) {
    // Clicking the sorted column again goes ASC, DESC, NONE. Clicking another column starts over
    // at ASC, for example name ASC, then number gives number ASC.
    if (sortCol == index) {
      SortDir dir = switch (sortDir) {
        case NONE -> SortDir.ASC;
        case ASC -> SortDir.DESC;
        case DESC -> SortDir.NONE;
      };
      sortDir = dir;
    } else {
      sortCol = index;
      sortDir = SortDir.ASC;
    }

    // All icons are reset first, so only one column shows as sorted, and the "active" class added
    // below is never doubled.
    resetSortIcons();
    if (sortDir == SortDir.NONE) {
      sortCol = -1;
      // the table must fall back to the unsorted order too, not just reset its icons
      sorted.setComparator(null);
    } else {
      String arrowKey = sortDir == SortDir.ASC ? "arrowUp" : "arrowDown";
      SVGPath active = sortIcons.get(sortCol);
      active.setContent(Globals.SVG_BUNDLE.getString(arrowKey));
      // the arrows are shown at 70% size
      active.setScaleX(0.7);
      active.setScaleY(0.7);
      active.getStyleClass().add("active");
      colTitles.get(sortCol).getStyleClass().add("active");

      // only the comparator changes; the filtered and sorted lists stay intact
      Function<VCard, String> ext = extractors.get(sortCol);
      // The comparison runs on the same cell text the column shows. For the number column that is
      // all numbers joined by ", ", so it sorts by the first number.
      java.util.Comparator<VCard> cmp =
          java.util.Comparator.comparing(
              ext, java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
      if (sortDir == SortDir.DESC) {
        cmp = cmp.reversed();
      }
      sorted.setComparator(cmp);
    }
  }

  /** Shows the filter panel below the anchor button, populated from all contacts. */
  private void showFilterPanel(int index, Function<VCard, String> extractor, Button anchor) {
    hideFilterPanel();

    PhoneBookFilterPanel panel = new PhoneBookFilterPanel();
    panel.setOnSearch(
        val -> {
          if (val != null && !val.isBlank()) {
            textFilters.put(index, val);
          } else {
            textFilters.remove(index);
          }
          refreshFilter();
          updateFilterIcon(index);
        });
    panel.setOnClearValue(
        () -> {
          dropFilters.remove(index);
          updateFilterIcon(index);
          refreshFilter();
        });
    panel.setOnValueChosen(
        val -> {
          dropFilters.put(index, val);
          updateFilterIcon(index);
          refreshFilter();
        });
    panel.setOnClose(this::hideFilterPanel);

    panel.show(
        ColumnValues.distinct(service.getContacts(), extractor),
        textFilters.getOrDefault(index, ""),
        dropFilters.get(index));

    this.filterPanel = panel;
    view.getOverlay().getChildren().add(panel);
    // With pick-on-bounds on, a click on a transparent part of the overlay reaches the overlay's
    // own handler and closes the panel. hideFilterPanel turns it off again so clicks pass through
    // to the table.
    view.getOverlay().setPickOnBounds(true);
    panel.placeUnder(anchor, view.getOverlay());
    // Focus is requested on a later pulse, after the panel has been added to the overlay and
    // placed.
    Platform.runLater(panel::focusSearch);
  }

  private void hideFilterPanel() {
    if (filterPanel == null) {
      return;
    }
    view.getOverlay().getChildren().remove(filterPanel);
    view.getOverlay().setPickOnBounds(false);
    filterPanel = null;
  }

  // ---------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------

  private static void applyStylesheets(ContextMenu menu) {
    // Before the menu is shown it has no scene, and nothing is applied.
    if (menu.getScene() == null) {
      return;
    }
    menu.getScene()
        .getStylesheets()
        .setAll(
            PhoneBookViewController.class
                .getResource("/css/NorvivexTheme.css")
                .toExternalForm(),
            PhoneBookViewController.class
                .getResource("/css/plugins/phone_book/phone_book.css")
                .toExternalForm());
  }

  private void updateDropdownChoices() {
    // This iterates over a copy because entries are removed from dropFilters inside the loop.
    for (Map.Entry<Integer, String> e : new HashMap<>(dropFilters).entrySet()) {
      int idx = e.getKey();
      String val = e.getValue();
      // A dropdown value is kept only while at least one contact still has exactly that cell text.
      boolean exists = service.getContacts().stream().map(extractors.get(idx)).anyMatch(val::equals);
      if (!exists) {
        dropFilters.remove(idx);
        updateFilterIcon(idx);
      }
    }
    refreshFilter();
  }

  /** Shows the create, import and export buttons only to users who may edit. */
  public void onConnected() {
    boolean canEdit = PhoneBookPlugin.canEdit();
    // Both visible and managed follow canEdit, so hidden buttons leave no gap in the bar.
    createButton.setVisible(canEdit);
    createButton.setManaged(canEdit);
    importButton.setVisible(canEdit);
    importButton.setManaged(canEdit);
    exportButton.setVisible(canEdit);
    exportButton.setManaged(canEdit);
  }

  // ---------------------------------------------------------------------------
  // Edit: add, edit and delete contacts
  // ---------------------------------------------------------------------------

  /** Opens the dialog for a new contact. */
  private void addContact() {
    showContactDialog(new PhoneBookContactDialog(null, null));
  }

  /** Opens the dialog for the selected contact, offering to delete it. */
  private void editContact(VCard sel) {
    showContactDialog(new PhoneBookContactDialog(sel, () -> confirmAndDelete(sel)));
  }

  private void showContactDialog(PhoneBookContactDialog dlg) {
    dlg.setOnSave(
        vc ->
            service.save(
                vc, dlg::onSaved, (stage, message) -> dlg.onSaveFailed(saveFailedMessage(vc, message))));
    Globals.DIALOGS_SERVICE.showNonBlockingDialog(
        "phone_book_contact_dialog",
        Globals.SERVICE.getPluginManager().getPlugin(PhoneBookPlugin.class),
        null,
        dlg.getWrapper(),
        null,
        (String[]) null);
  }

  /** Asks for confirmation, then deletes the contact; a failure is shown in a dialog. */
  private void confirmAndDelete(VCard vc) {
    boolean confirmed =
        new NotificationDialogFactory()
            .showConfirmationDialog(
                PhoneBookPlugin.getResourceByName("delete_contact"),
                null,
                PhoneBookPlugin.getResourceByName("delete_confirm"));
    if (confirmed) {
      service.delete(
          vc,
          null,
          (stage, message) ->
              Platform.runLater(
                  () ->
                      new NotificationDialogFactory()
                          .showErrorDialog(
                              PhoneBookPlugin.getResourceByName("delete_contact"),
                              null,
                              deleteFailedMessage(vc, message))));
    }
  }

  // ---------------------------------------------------------------------------
  // Import / Export
  // ---------------------------------------------------------------------------

  /** Exports all current contacts to a file — CSV or a JSON array of vCard objects, by extension. */
  private void exportContacts() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(PhoneBookPlugin.getResourceByName("export_contacts"));
    chooser
        .getExtensionFilters()
        .addAll(
            new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"),
            new FileChooser.ExtensionFilter("VCard JSON (*.json)", "*.json"));
    // The default name ends in ".csv", so keeping it exports CSV.
    chooser.setInitialFileName("phonebook.csv");
    File file =
        chooser.showSaveDialog(table.getScene() != null ? table.getScene().getWindow() : null);
    if (file == null) {
      return;
    }
    // The extension decides the format, case-insensitively. Any name not ending in ".csv" is
    // written as JSON.
    if (isCsv(file)) {
      exportCsv(file);
      return;
    }
    try {
      // each contact serializes itself
      List<String> vcards =
          service.getContacts().stream().map(VCard::serialize).collect(Collectors.toList());
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      Files.writeString(file.toPath(), gson.toJson(vcards), StandardCharsets.UTF_8);
    } catch (IOException e) {
      logger.error("Failed to export contacts", e);
      // The dialog is queued on the FX application thread, whichever thread this runs on.
      Platform.runLater(
          () ->
              new NotificationDialogFactory()
                  .showErrorDialog(
                      PhoneBookPlugin.getResourceByName("export_contacts"),
                      null,
                      String.format(
                          PhoneBookPlugin.getResourceByName("export_failed"),
                          file.getName(),
                          reasonOf(e))));
    }
  }

  /**
   * Reads the chosen file and imports it. A file with nothing importable in it says so, and a list
   * with rejected entries stops at a dialog which names them and imports nothing.
   */
  private void importContacts() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(PhoneBookPlugin.getResourceByName("import_contacts"));
    chooser
        .getExtensionFilters()
        .addAll(
            new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"),
            new FileChooser.ExtensionFilter("VCard JSON (*.json)", "*.json"));
    File file =
        chooser.showOpenDialog(table.getScene() != null ? table.getScene().getWindow() : null);
    if (file == null) {
      return;
    }
    String name = file.getName();
    byte[] bytes;
    try {
      // read as bytes: the CSV reader takes them unconverted
      bytes = Files.readAllBytes(file.toPath());
    } catch (Exception e) {
      logger.error("Failed to read import file", e);
      showImportMessage(
          true,
          String.format(
              PhoneBookPlugin.getResourceByName("import_file_not_read"), name, reasonOf(e)));
      return;
    }
    // The file's extension picks the format, not the chosen filter. Anything not ending in ".csv"
    // is treated as JSON.
    if (isCsv(file)) {
      importCsv(name, bytes);
      return;
    }
    // JSON is read as UTF-8
    String content = new String(bytes, StandardCharsets.UTF_8);
    ImportedContacts imported = ImportedContacts.read(content);
    // The checks run in this order: an unreadable file, then a list with nothing in it, then a
    // list whose every entry was rejected, then a list with some rejected entries. Any rejection
    // stops the import before the dialog opens.
    if (!imported.readable()) {
      showImportMessage(true, String.format(PhoneBookPlugin.getResourceByName("import_not_a_list"), name));
      return;
    }
    if (imported.isEmpty() && !imported.hasRejected()) {
      showImportMessage(true, String.format(PhoneBookPlugin.getResourceByName("import_no_contacts"), name));
      return;
    }
    if (imported.isEmpty()) {
      showImportMessage(
          true,
          String.format(
              PhoneBookPlugin.getResourceByName("import_no_contacts_detail"),
              name,
              imported.rejected(),
              rejectionList(imported)));
      return;
    }
    if (imported.hasRejected()) {
      showImportMessage(
          true,
          String.format(
              PhoneBookPlugin.getResourceByName("import_rejected"),
              name,
              imported.rejected(),
              imported.total(),
              rejectionList(imported)));
      return;
    }
    askAndImport(imported.accepted(), currentTitles());
  }

  /** Reads a CSV file and imports its contacts, taking over the column names it carries. */
  private void importCsv(String name, byte[] bytes) {
    CsvContacts csv = CsvContacts.read(bytes);
    // This is checked before readable() so the file gets its own message rather than the generic
    // not-a-CSV one.
    if (csv.problem() == CsvContacts.Problem.TOO_FEW_COLUMNS) {
      showImportMessage(true, String.format(PhoneBookPlugin.getResourceByName("import_too_few_columns"), name));
      return;
    }
    if (!csv.readable()) {
      showImportMessage(true, String.format(PhoneBookPlugin.getResourceByName("import_not_a_csv"), name));
      return;
    }
    ImportedContacts imported = csv.contacts();
    if (imported.isEmpty() && !imported.hasRejected()) {
      showImportMessage(true, String.format(PhoneBookPlugin.getResourceByName("import_no_contacts"), name));
      return;
    }
    if (imported.isEmpty()) {
      showImportMessage(
          true,
          String.format(
              PhoneBookPlugin.getResourceByName("import_no_contacts_detail"),
              name,
              imported.rejected(),
              rejectionList(imported)));
      return;
    }
    if (imported.hasRejected()) {
      showImportMessage(
          true,
          String.format(
              PhoneBookPlugin.getResourceByName("import_rejected"),
              name,
              imported.rejected(),
              imported.total(),
              rejectionList(imported)));
      return;
    }
    // The file's column names are stored here, before the import dialog opens and before the user
    // confirms anything.
    askAndImport(imported.accepted(), storeTitles(csv.titles()));
  }

  /** Asks how to import, showing the given titles, then runs the import. */
  private void askAndImport(List<VCard> accepted, List<String> titles) {
    // The list is copied, so the import runs on the contacts as accepted here.
    List<VCard> contacts = new ArrayList<>(accepted);
    PhoneBookImportDialog dlg = new PhoneBookImportDialog(titles);
    dlg.setOnConfirm(opts -> executeImport(contacts, opts));
    Globals.DIALOGS_SERVICE.showNonBlockingDialog(
        "phone_book_import_dialog",
        Globals.SERVICE.getPluginManager().getPlugin(PhoneBookPlugin.class),
        null,
        dlg.getWrapper(),
        null,
        (String[]) null);
  }

  /**
   * Saves the column names the imported file carries where they differ from the current ones, if
   * the user may edit. Returns the titles to use; a failed save is shown in a dialog.
   */
  private List<String> storeTitles(List<String> fromFile) {
    List<String> current = currentTitles();
    if (!PhoneBookPlugin.canEdit() || fromFile == null || fromFile.isEmpty()) {
      return current;
    }
    List<String> defaults = PhoneBookColumns.defaultTitles();
    List<String> merged = new ArrayList<>(current);
    // Only the first five names from the file count. A blank or null name keeps the current title,
    // and the others are trimmed.
    for (int index = 0; index < 5 && index < fromFile.size(); index++) {
      String named = fromFile.get(index);
      if (named != null && !named.isBlank()) {
        merged.set(index, named.trim());
      }
    }
    // If nothing differs, nothing is saved and the current titles are returned.
    if (merged.equals(current)) {
      return current;
    }
    logger.warn("phone book column names from the import file: {}", merged);
    service.saveColumnTitles(
        merged,
        defaults,
        null,
        (stage, message) ->
            Platform.runLater(
                () ->
                    new NotificationDialogFactory()
                        .showErrorDialog(
                            PhoneBookPlugin.getResourceByName("import_contacts"),
                            null,
                            String.format(
                                PhoneBookPlugin.getResourceByName("column_names_not_saved"),
                                reasonText(message)))));
    // The merged titles are returned at once, without waiting for the save. If the save fails, the
    // import still shows them and the failure appears in its own dialog.
    return merged;
  }

  private static boolean isCsv(File file) {
    return file != null && file.getName().toLowerCase().endsWith(".csv");
  }

  /** Writes the current contacts as CSV with the current titles, BOM-prefixed. */
  private void exportCsv(File file) {
    try {
      String csv = CsvContacts.write(service.getContacts(), currentTitles());
      Files.write(file.toPath(), CsvContacts.withBom(csv));
    } catch (IOException e) {
      logger.error("Failed to export contacts as CSV", e);
      Platform.runLater(
          () ->
              new NotificationDialogFactory()
                  .showErrorDialog(
                      PhoneBookPlugin.getResourceByName("export_contacts"),
                      null,
                      String.format(
                          PhoneBookPlugin.getResourceByName("export_failed"),
                          file.getName(),
                          reasonOf(e))));
    }
  }

  /** Brings the imported contacts into the address book in the chosen mode. */
  private void executeImport(List<VCard> imported, PhoneBookImportDialog.ImportOptions opts) {
    switch (opts.mode()) {
      case REPLACE -> {
        // The contact list is live and changes as the replace runs, so the existing contacts are
        // copied first; these are the ones the service removes.
        List<VCard> existing = new ArrayList<>(service.getContacts());
        List<VCard> fresh = asNewContacts(imported);
        startRun();
        service.replaceAll(fresh, existing, () -> finishRun(fresh.size()), this::failRun, this::showProgress);
      }
      case ADD -> {
        List<VCard> fresh = asNewContacts(imported);
        startRun();
        service.saveAll(fresh, () -> finishRun(fresh.size()), this::failRun, this::showProgress);
      }
      case MERGE -> {
        // the index is built once, from the contacts that exist before the first save
        MergeIndex index = MergeIndex.of(service.getContacts(), extractors, opts.mergeColumns());
        List<VCard> toSave = new ArrayList<>();
        for (VCard vc : imported) {
          VCard match = index.match(vc);
          if (match != null) {
            // a match takes over the existing contact's id, UID and etag, so it overwrites it
            vc.setId(match.getId());
            vc.uid = match.uid;
            vc.setEtag(match.getEtag());
          } else {
            vc.setUid(newUid());
            vc.setId(null);
            vc.setEtag(null);
          }
          toSave.add(vc);
        }
        startRun();
        service.saveAll(toSave, () -> finishRun(toSave.size()), this::failRun, this::showProgress);
      }
    }
  }

  /** Tells the user whether saving or deleting failed during an import. */
  private void showWriteFailure(PhoneBookWriter.Stage stage, String message) {
    showImportMessage(
        true,
        PhoneBookPlugin.getResourceByName(
            stage == PhoneBookWriter.Stage.SAVE ? "import_save_failed" : "import_delete_failed"));
  }

  private void showImported(int count) {
    showImportMessage(false, String.format(PhoneBookPlugin.getResourceByName("import_done"), count));
  }

  /**
   * Names up to {@value #REJECTIONS_LISTED} rejected entries by their position and reason, then
   * counts the rest.
   */
  private String rejectionList(ImportedContacts imported) {
    List<ImportedContacts.Rejection> all = imported.rejections();
    // With seven rejections, five are listed as "position (reason)", and the remaining 2 are
    // counted with the import_rejected_more text.
    int listed = Math.min(all.size(), REJECTIONS_LISTED);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < listed; i++) {
      ImportedContacts.Rejection r = all.get(i);
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(r.position()).append(" (").append(PhoneBookPlugin.getResourceByName(r.reason().resourceKey())).append(')');
    }
    if (all.size() > listed) {
      sb.append(", ")
          .append(
              String.format(
                  PhoneBookPlugin.getResourceByName("import_rejected_more"),
                  all.size() - listed));
    }
    return sb.toString();
  }

  /** The exception's message, or the unknown-reason text when there is none. */
  private static String reasonOf(Throwable e) {
    // A null throwable or a blank message both give the unknown-reason text.
    String message = e != null ? e.getMessage() : null;
    return message != null && !message.isBlank()
        ? message
        : PhoneBookPlugin.getResourceByName("reason_unknown");
  }

  /** The message shown when deleting a contact failed. */
  private String deleteFailedMessage(VCard vc, String serverMessage) {
    return String.format(
        PhoneBookPlugin.getResourceByName("delete_failed"),
        contactName(vc),
        reasonText(serverMessage));
  }

  /** The message shown when saving a contact failed. */
  private String saveFailedMessage(VCard vc, String serverMessage) {
    return String.format(
        PhoneBookPlugin.getResourceByName("save_failed"),
        contactName(vc),
        reasonText(serverMessage));
  }

  private static String contactName(VCard vc) {
    return vc.fn != null && !vc.fn.isBlank()
        ? vc.fn
        : PhoneBookPlugin.getResourceByName("contact_without_name");
  }

  /**
   * The trimmed server message, cut to {@value #REASON_MAX_LENGTH} characters, or the
   * unknown-reason text when there is none.
   */
  private static String reasonText(String serverMessage) {
    if (serverMessage == null || serverMessage.isBlank()) {
      return PhoneBookPlugin.getResourceByName("reason_unknown");
    }
    String reason = serverMessage.trim();
    // A trimmed message of 250 characters is shown as its first 200 characters plus "...", 203 in
    // all.
    return reason.length() > REASON_MAX_LENGTH
        ? reason.substring(0, REASON_MAX_LENGTH) + "..."
        : reason;
  }

  /** Tells the user how an import went. */
  private void showImportMessage(boolean error, String message) {
    String title = PhoneBookPlugin.getResourceByName("import_contacts");
    // Dialogs are queued on the FX application thread, since import callbacks may run on another
    // thread.
    Platform.runLater(
        () -> {
          NotificationDialogFactory dialogs = new NotificationDialogFactory();
          if (error) {
            dialogs.showErrorDialog(title, null, message);
          } else {
            dialogs.showInformationDialog(title, null, message);
          }
        });
  }

  /** Gives each imported contact a new UID and clears its id and etag, so it is saved as new. */
  private List<VCard> asNewContacts(List<VCard> imported) {
    // Clearing id and etag makes the service store each contact as a new entry instead of
    // overwriting one.
    List<VCard> fresh = new ArrayList<>(imported.size());
    for (VCard vc : imported) {
      vc.setUid(newUid());
      vc.setId(null);
      vc.setEtag(null);
      fresh.add(vc);
    }
    return fresh;
  }

  /** The current nano time and a running counter, both in hex. */
  private static String newUid() {
    // The counter keeps two UIDs made in the same nanosecond apart. For example, nano time 0x1f4
    // and counter 3 give "1f43".
    return Long.toHexString(System.nanoTime()) + Long.toHexString(UID_SEQUENCE.incrementAndGet());
  }

  /**
   * Shows the progress panel and disables the action buttons. The filter panel goes first: it
   * belongs to the same overlay.
   */
  private void startRun() {
    hideFilterPanel();
    if (progressPanel == null) {
      progressPanel = new PhoneBookProgressPanel();
      progressPanel.placeIn(view.getOverlay());
    }
    progressPanel.reset();
    // This adds the panel only when it is not already there, since JavaFX rejects the same child
    // twice in one parent. The panel is created once and reused for later runs.
    if (!view.getOverlay().getChildren().contains(progressPanel)) {
      view.getOverlay().getChildren().add(progressPanel);
    }
    // The import, export and create buttons stay disabled until finishRun or failRun, so a second
    // run cannot start on top of this one.
    setRunning(true);
  }

  private void showProgress(int done, int total) {
    if (progressPanel != null) {
      progressPanel.at(done, total);
    }
  }

  private void finishRun(int count) {
    endRun();
    showImported(count);
  }

  private void failRun(PhoneBookWriter.Stage stage, String message) {
    endRun();
    showWriteFailure(stage, message);
  }

  private void endRun() {
    if (progressPanel != null) {
      view.getOverlay().getChildren().remove(progressPanel);
    }
    setRunning(false);
  }

  private void setRunning(boolean running) {
    if (importButton != null) {
      importButton.setDisable(running);
    }
    if (exportButton != null) {
      exportButton.setDisable(running);
    }
    if (createButton != null) {
      createButton.setDisable(running);
    }
  }

  /**
   * Calls the selected contact via the SIP Bridge plugin; with several numbers, a menu lets the user
   * pick one.
   */
  private void initiateCall() {
    VCard sel = table.getSelectionModel().getSelectedItem();
    if (sel == null) return;

    // This uses the same test as the call button's enable rule, so an enabled button always has at
    // least one number to dial.
    List<VCard.Tel> validTels =
        sel.tels.stream()
            .filter(t -> t != null && t.value() != null && !t.value().isBlank())
            .toList();
    if (validTels.isEmpty()) return;

    SipBridgePlugin sip = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
    // With the SIP Bridge missing or disabled, the call button does nothing.
    if (sip == null || !sip.isEnabled()) {
      return;
    }

    if (validTels.size() == 1) {
      makeCall(sip, validTels.get(0));
    } else {
      ContextMenu menu = new ContextMenu();
      menu.getStyleClass().add("phone-book-dropdown-menu");
      for (VCard.Tel tel : validTels) {
        String label =
            tel.type() != null && !tel.type().isBlank()
                ? tel.value() + " (" + tel.type() + ")"
                : tel.value();
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> makeCall(sip, tel));
        menu.getItems().add(item);
      }
      menu.show(callButton, Side.BOTTOM, 0, 0);
      // This runs after show() because the menu has no scene before it is shown, and
      // applyStylesheets returns early without one.
      applyStylesheets(menu);
    }
  }

  /** Dials the given TEL entry by its type: TETRA, NORVIVEX user or plain SIP. */
  private void makeCall(SipBridgePlugin sip, VCard.Tel tel) {
    // The type is compared case-insensitively. A null or unknown type is dialled as a plain SIP
    // address.
    if ("TETRA".equalsIgnoreCase(tel.type())) {
      callTetra(sip, tel.value());
    } else if ("NORVIVEX".equalsIgnoreCase(tel.type())) {
      callNorvivexUser(tel.value());
    } else {
      sip.makeSipCall(tel.value(), null);
    }
  }

  /** Looks up the user by name and starts an outgoing individual call via the Individual Call plugin. */
  private void callNorvivexUser(String name) {
    User user = Globals.SERVICE.getUserManager().getUserByName(name);
    // An unknown user name is only logged, and no call starts.
    if (user == null) {
      logger.warn("Phone book NORVIVEX call: user '{}' not found", name);
      return;
    }
    IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
    if (plugin == null || !plugin.isEnabled()) {
      return;
    }
    plugin.getManager().makeOutgoingCall(user, false);
  }

  /** Encodes and dials a TETRA SSI via the SIP Bridge plugin. */
  private void callTetra(SipBridgePlugin sip, String number) {
    try {
      // The call-type prefix is stripped before formatting, and the formatted address is what gets
      // encoded into the SSI.
      String stripped = TetraAddressFormatter.stripCallTypePrefix(number);
      String encoded =
          TetraAddressFormatter.encodeTetraSsi(
              AddressingMode.TETRA,
              TetraAddressFormatter.format(AddressingMode.TETRA, stripped));
      SipCall sipCall =
          new SipCall(
              SipCallBridgeController.SIP_CALL_TYPE.TETRA,
              SipCall.SipCallState.ChannelWaiting,
              new ArrayList<>(),
              SipCall.Direction.Outgoing,
              null,
              encoded);
      sip.activateDial(sipCall);
      sip.getController().startCall(sipCall);
    } catch (Exception ex) {
      // A failure is only logged, and the user sees no dialog.
      logger.error("Failed to start TETRA call to {}", number, ex);
    }
  }

  // copies text to the system clipboard.
  private static void copyToClipboard(String text) {
    ClipboardContent content = new ClipboardContent();
    content.putString(text);
    Clipboard.getSystemClipboard().setContent(content);
  }

  private static SVGPath makeSvgIcon(String key, double scale, String styleClass) {
    SVGPath path = new SVGPath();
    path.setContent(Globals.SVG_BUNDLE.getString(key));
    // At a scale of 1.0 the node's default scale is left unchanged.
    if (scale != 1.0) {
      path.setScaleX(scale);
      path.setScaleY(scale);
    }
    path.getStyleClass().add(styleClass);
    return path;
  }

  /** Returns the root view node to embed in the plugin's view container. */
  public Node getView() {
    return view;
  }

  /** Starts following the synced column titles. */
  public void start() {
    // The headers are painted once in buildTable. From here on they also follow changes to the
    // synced titles.
    service.columnTitlesProperty().addListener(titlesListener);
  }

  /** Stops following the synced column titles; the headers keep their last titles. */
  public void stop() {
    service.columnTitlesProperty().removeListener(titlesListener);
  }

  private enum SortDir {
    NONE,
    ASC,
    DESC
  }
}
