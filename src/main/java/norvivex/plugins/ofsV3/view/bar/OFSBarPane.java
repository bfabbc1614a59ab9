/*
 * Builds a titled pane whose header switches between three sets: the normal Create/Edit/Delete
 * row, a name field with Save/Cancel, and a delete question with confirm/cancel buttons. All seven
 * buttons share one handler, parseButtonEvent, which tells them apart by source and moves the
 * header through setWorkMode. The constructor leaves the header empty, so setWorkMode(NORMAL_BAR)
 * must be called before any button shows. Subclasses put the list into the holder's center and
 * fill it themselves.
 */
package norvivex.plugins.ofsV3.view.bar;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.WorkMode;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;

/**
 * A pane of the issue tracker's side bar: a list of items with Create, Edit and Delete. Create and
 * Edit show the name field with Save and Cancel, Delete asks to confirm; the subclass does the work
 * in parseButtonEvent after this class has switched the mode.
 */
public abstract class OFSBarPane<T> extends TitledPane {

    /**
     * Chooses only the title resource: teams for GROUPS, users for USERS.
     */
    public enum Type {GROUPS, USERS}

    private final OfsV3PluginView pluginView;
    private final BorderPane holder = new BorderPane();
    private final VBox header = new VBox(4);

    /**
     * Protected so subclasses set items, cells and handlers; its selection enables Edit and
     * Delete.
     */
    protected final ListView<T> uiList = new ListView<>();
    protected final TextField uiBarName = new TextField();
    protected final BarButton uiCreate;
    protected final BarButton uiEdit;
    protected final BarButton uiDelete;
    protected final BarButton uiSaveChanges;
    protected final BarButton uiCancelChanges;
    protected final BarButton uiSaveDelete;
    protected final BarButton uiCancelDelete;
    /**
     * The item picked for deletion, kept while the confirm question shows; returning to the normal
     * header does not clear it.
     */
    protected T deletedItem;
    /**
     * A field initializer, so the handler exists before the constructor body creates the buttons
     * with it. The method reference calls a subclass's override of parseButtonEvent.
     */
    protected final EventHandler<MouseEvent> buttonHandler = this::parseButtonEvent;

    private final HBox normalButtons;
    private final HBox editButtons;
    private final VBox deleteBox;
    private final Label deleteQuestion = new Label();

    protected OFSBarPane(Type type, OfsV3PluginView pluginView) {
        this.pluginView = pluginView;
        setText(OfsV3Plugin.getResourceByName(type == Type.GROUPS ? "teams" : "users"));
        uiCreate = new BarButton(this, "create", buttonHandler);
        uiEdit = new BarButton(this, "edit", buttonHandler);
        uiDelete = new BarButton(this, "delete", buttonHandler);
        uiSaveChanges = new BarButton(this, "save", buttonHandler);
        uiCancelChanges = new BarButton(this, "cancel", buttonHandler);
        // The confirm row reuses the delete and cancel keys. These buttons look like uiDelete and
        // uiCancelChanges but are separate objects, and parseButtonEvent handles them differently.
        uiSaveDelete = new BarButton(this, "delete", buttonHandler);
        uiCancelDelete = new BarButton(this, "cancel", buttonHandler);
        // Both bindings follow the selection, so Edit and Delete are disabled whenever nothing is
        // selected.
        uiEdit.disableProperty().bind(uiList.getSelectionModel().selectedItemProperty().isNull());
        uiDelete.disableProperty().bind(uiList.getSelectionModel().selectedItemProperty().isNull());
        uiBarName.setPromptText(OfsV3Plugin.getResourceByName("name"));
        normalButtons = new HBox(4, uiCreate, uiEdit, uiDelete);
        editButtons = new HBox(4, uiSaveChanges, uiCancelChanges);
        deleteBox = new VBox(4, deleteQuestion, new HBox(4, uiSaveDelete, uiCancelDelete));
        header.setPadding(new Insets(0, 0, 5, 0));
        holder.setTop(header);
        setContent(holder);
    }

    public BorderPane getHolder() {
        return holder;
    }

    public OfsV3PluginView getPluginView() {
        return pluginView;
    }

    public ListView<T> getMainListUI() {
        return uiList;
    }

    /**
     * The bar modes change the header; the task modes (list or editor shown) leave it.
     */
    public void setWorkMode(WorkMode workMode) {
        switch (workMode) {
            case NORMAL_BAR -> header.getChildren().setAll(normalButtons);
            // Create and Edit share one header. Only Create empties the name field, so Edit shows
            // whatever text the field already holds.
            case CREATE_BAR, EDIT_BAR -> header.getChildren().setAll(uiBarName, editButtons);
            case DELETE_BAR -> {
                // The question is built from deletedItem, so that field must be set before this
                // mode, as parseButtonEvent does.
                deleteQuestion.setText(OfsV3Plugin.getResourceByName("delete_item", deletedItem));
                header.getChildren().setAll(deleteBox);
            }
            default -> {
            }
        }
    }

    protected void parseButtonEvent(MouseEvent event) {
        Object source = event.getSource();
        // Buttons are compared by identity, which is how the two Delete and two Cancel buttons end
        // up in different branches.
        if (source == uiCreate) {
            uiBarName.setText("");
            setWorkMode(WorkMode.CREATE_BAR);
        } else if (source == uiEdit && uiList.getSelectionModel().getSelectedItem() != null) {
            setWorkMode(WorkMode.EDIT_BAR);
        } else if (source == uiDelete && uiList.getSelectionModel().getSelectedItem() != null) {
            deletedItem = uiList.getSelectionModel().getSelectedItem();
            setWorkMode(WorkMode.DELETE_BAR);
        } else if (source == uiSaveChanges || source == uiCancelChanges || source == uiSaveDelete
                || source == uiCancelDelete) {
            setWorkMode(WorkMode.NORMAL_BAR);
        }
    }

    public void free() {
        // Removes the list's items so the pane lets go of a list it may share, such as the view's
        // user list.
        uiList.setItems(null);
    }
}
