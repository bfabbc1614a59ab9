/*
 * Holds the nodes of the login form and switches them among four layouts, each a fixed set of
 * shown and hidden parts. A caller picks a layout by calling one show method, and no current mode
 * is remembered. backButton is set only by showCreateOrEdit; the other modes leave it as it was.
 */
package norvivex.dc.login;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton;

/**
 * Which parts of the login form are shown in each mode. A hidden part takes no space.
 */
public class LoginFormView {

    private final StackPane hoverZone;
    private final AnchorPane profileListPane;
    private final AnchorPane serverFieldsPane;
    private final AnchorPane fieldsPane;
    private final NorvivexButton loginButton;
    private final HBox newAccountActions;
    private final NorvivexButton backButton;

    public LoginFormView(StackPane hoverZone,
                         AnchorPane profileListPane,
                         AnchorPane serverFieldsPane,
                         AnchorPane fieldsPane,
                         NorvivexButton loginButton,
                         HBox newAccountActions,
                         NorvivexButton backButton) {
        this.hoverZone = hoverZone;
        this.profileListPane = profileListPane;
        this.serverFieldsPane = serverFieldsPane;
        this.fieldsPane = fieldsPane;
        this.loginButton = loginButton;
        this.newAccountActions = newAccountActions;
        this.backButton = backButton;
    }

    /**
     * The create or edit form: server, port and alias, login and password, with Save and,
     * when there is somewhere to go back to, Back.
     */
    public void showCreateOrEdit(boolean showBack) {
        show(profileListPane, false);
        show(serverFieldsPane, true);
        show(fieldsPane, true);
        show(loginButton, true);
        show(newAccountActions, true);
        show(backButton, showBack);
    }

    /**
     * The list of saved profiles only.
     */
    public void showSavedList() {
        show(profileListPane, true);
        show(serverFieldsPane, false);
        show(fieldsPane, false);
        show(loginButton, false);
        show(newAccountActions, false);
    }

    /**
     * Login and password of the selected profile.
     */
    public void showDefault() {
        show(profileListPane, false);
        show(serverFieldsPane, false);
        show(fieldsPane, true);
        show(loginButton, true);
        show(newAccountActions, false);
    }

    /**
     * The default form with the server fields opened for a missing endpoint.
     */
    public void showServerFieldsRevealed() {
        // Starts from showDefault and then reveals only the server fields, so the two modes differ
        // in that one pane.
        showDefault();
        show(serverFieldsPane, true);
    }

    public void setDisabled(boolean disabled) {
        // Only the hover zone is disabled; nodes inside it are disabled with it.
        hoverZone.setDisable(disabled);
    }

    /**
     * setManaged(false) takes the node out of layout so it leaves no gap; visibility alone would
     * keep its space.
     */
    private static void show(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
