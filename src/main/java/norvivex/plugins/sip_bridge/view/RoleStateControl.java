/*
 * Shows one toggle button per role state, in enum order, and keeps the state property and the
 * selected button in step both ways. A button click sets the property, and setting the property
 * selects its button. The state starts at OFF.
 */
package norvivex.plugins.sip_bridge.view;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

/**
 * A three-way switch Off / Passive / Active for the role state of a table row.
 */
public class RoleStateControl extends HBox {

    private final ObjectProperty<SipRoleItem.RoleState> state = new SimpleObjectProperty<>(SipRoleItem.RoleState.OFF);
    private final ToggleGroup group = new ToggleGroup();

    public RoleStateControl() {
        getStyleClass().add("role-state-switch");
        for (SipRoleItem.RoleState s : SipRoleItem.RoleState.values()) {
            ToggleButton button = new ToggleButton(s.getDisplayName());
            // The user data links each button to its state; the style class follows the name, e.g.
            // OFF gets state_off.
            button.setUserData(s);
            button.setToggleGroup(group);
            button.setFocusTraversable(false);
            button.getStyleClass().add("state_" + s.name().toLowerCase());
            getChildren().add(button);
        }
        // A click on the selected button would clear the group; the current state is kept then.
        group.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (newToggle == null) {
                selectButton(state.get());
            } else {
                state.set((SipRoleItem.RoleState) newToggle.getUserData());
            }
        });
        // Each direction stops after one round, because selecting the button that is already
        // selected, or setting the same state, fires no change.
        state.addListener((obs, oldState, newState) -> selectButton(newState));
        selectButton(state.get());
    }

    public ObjectProperty<SipRoleItem.RoleState> stateProperty() {
        return state;
    }

    public void setState(SipRoleItem.RoleState newState) {
        state.set(newState);
    }

    private void selectButton(SipRoleItem.RoleState s) {
        // States are compared by identity, which holds for enum constants. A state with no button
        // selects nothing, so the old button stays selected.
        group.getToggles().stream()
                .filter(t -> t.getUserData() == s)
                .findFirst()
                .ifPresent(t -> t.setSelected(true));
    }
}
