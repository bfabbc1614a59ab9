/*
 * Lets the Frame showing a node find that node's controller through its properties.
 */
package norvivex.dc;

/**
 * An FXML controller that registers itself in the properties of its root node, under the key
 * "norvivex-fx-controller", so that the Frame showing the node can find it.
 */
public interface FXMLController {

    void setControllerProperty();
}
