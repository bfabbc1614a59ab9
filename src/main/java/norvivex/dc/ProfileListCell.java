/*
 * Renders a saved profile as one list row with callbacks for edit, delete and select. The row and
 * its controls are built once per cell in the constructor; ListCell reuses cells, so updateItem
 * only refills the texts and the avatar for each new profile and clears the graphic for empty
 * cells. The callbacks read getItem() when clicked, so they always act on the profile the cell
 * shows at that moment.
 */
package norvivex.dc;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon;
import norvivex.profiles.ProfileEntry;

/**
 * A saved profile in the login list: avatar (or initial), display name, account and server, and
 * edit and delete icons. A click elsewhere on the row selects the profile.
 */
public class ProfileListCell extends ListCell<ProfileEntry> {

    private static final double AVATAR_SIZE = 36;

    private final StackPane avatar = new StackPane();
    private final Label name = new Label();
    private final Label account = new Label();
    private final HBox row;

    public ProfileListCell(Consumer<ProfileEntry> onEdit,
                           Consumer<ProfileEntry> onDelete,
                           Consumer<ProfileEntry> onSelect) {
        getStyleClass().add("profile-list-cell");
        avatar.getStyleClass().add("profile-avatar");
        avatar.setMinSize(AVATAR_SIZE, AVATAR_SIZE);
        avatar.setMaxSize(AVATAR_SIZE, AVATAR_SIZE);
        // Centre and radius are half the size, 18 at 36, so the clip is the largest circle inside
        // the square.
        avatar.setClip(new Circle(AVATAR_SIZE / 2, AVATAR_SIZE / 2, AVATAR_SIZE / 2));
        name.getStyleClass().add("profile-name");
        account.getStyleClass().add("profile-account");

        VBox texts = new VBox(2, name, account);
        texts.setAlignment(Pos.CENTER_LEFT);
        // The texts take all spare width, which pushes the two icons to the row's right end.
        HBox.setHgrow(texts, Priority.ALWAYS);
        texts.setMaxWidth(Double.MAX_VALUE);

        SVGicon edit = icon("profile_edit_icon", "login_edit_profile_tooltip");
        edit.setOnMouseClicked(event -> {
            // Consuming the click stops it from bubbling up to the row, so editing does not also
            // select the profile.
            event.consume();
            // A reused cell can be empty when clicked; then nothing is called.
            if (getItem() != null) {
                onEdit.accept(getItem());
            }
        });
        SVGicon delete = icon("profile_delete_icon", "login_delete_profile_tooltip");
        delete.setOnMouseClicked(event -> {
            // Consumed for the same reason as edit: deleting must not select the profile too.
            event.consume();
            if (getItem() != null) {
                onDelete.accept(getItem());
            }
        });

        row = new HBox(10, avatar, texts, edit, delete);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setOnMouseClicked(event -> {
            if (getItem() != null) {
                onSelect.accept(getItem());
            }
        });
    }

    private static SVGicon icon(String svgKey, String tooltipKey) {
        SVGicon icon = new SVGicon();
        icon.setContent(Globals.SVG_BUNDLE.getString(svgKey));
        // The same 16-pixel size and style class keep both action icons alike.
        icon.setSize(16);
        icon.getStyleClass().add("profile-action-icon");
        icon.setTooltip(new Tooltip(Globals.mBundle.getString(tooltipKey)));
        return icon;
    }

    @Override
    protected void updateItem(ProfileEntry profile, boolean empty) {
        super.updateItem(profile, empty);
        if (empty || profile == null) {
            // Clearing the graphic keeps an empty, reused cell from still showing its previous
            // profile.
            setGraphic(null);
            setText(null);
            return;
        }
        name.setText(profile.getDisplayName());
        // E.g. user "ann", server "srv" and port 443 give "ann@srv:443".
        account.setText(String.format("%s@%s:%s", profile.getUsername(), profile.getServer(), profile.getPort()));
        if (profile.getAvatar() != null) {
            // The avatar bytes are decoded into a new image on every update, fitted to the
            // 36-pixel square.
            ImageView image = new ImageView(new Image(new ByteArrayInputStream(profile.getAvatar())));
            image.setFitWidth(AVATAR_SIZE);
            image.setFitHeight(AVATAR_SIZE);
            avatar.getChildren().setAll(image);
        } else {
            String displayName = profile.getDisplayName();
            // Uses the first character of the trimmed name in upper case, e.g. "  bob" gives "B";
            // a null or blank name gives "?".
            Label initial = new Label(displayName == null || displayName.isBlank()
                    ? "?" : displayName.trim().substring(0, 1).toUpperCase());
            initial.getStyleClass().add("profile-initial");
            avatar.getChildren().setAll(initial);
        }
        setText(null);
        setGraphic(row);
    }
}
