/*
 * Builds each window's root: a HeaderBar with a title label and optional iconify, maximize and
 * close buttons, above a ContentPane that holds one content node. setNode swaps that node, moves
 * the shared Scale transform onto it and lets a controller found in the node's properties decorate
 * the header. When scaleable is set, ContentPane lays the node out smaller by the stage-wide scale
 * factor and scales it back up. A listener on that factor requests a new layout, and
 * onParentWindowClose must be called to remove that listener.
 */
package norvivex.dc.window;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HeaderBar;
import javafx.scene.layout.HeaderButtonType;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Scale;

import norvivex.dc.core.NorvivexDCStage;
import norvivex.kotlin.utils.helpers.NorvivexFxController;

/**
 * Root node of every application window: a header bar (title and the window buttons of the
 * extended stage style) above the window content. Non-blocking dialogs are stacked on top of it.
 */
public class Frame extends StackPane {

    /**
     * Key under which an FXML controller puts itself into the properties of its root node.
     */
    private static final String CONTROLLER_PROPERTY = "norvivex-fx-controller";

    /**
     * When true the content is drawn at the shared scale factor of NorvivexDCStage.
     */
    public boolean scaleable = false;

    private final HeaderBar header = new HeaderBar();
    private final Label title = new Label();
    private final ContentPane contentPane = new ContentPane();
    /**
     * The header's style classes as built, restored on every setNode.
     */
    private final List<String> headerStyleClasses;
    /**
     * Kept in a field so the same listener can be removed later. A change of factor only needs a
     * new layout, because layoutChildren updates the Scale.
     */
    private final InvalidationListener scaleListener = observable -> contentPane.requestLayout();

    private Node content;

    /**
     * @param windowButtons shows the iconify and maximize buttons; the close button is always
     *                      shown.
     */
    public Frame(boolean windowButtons) {
        this(windowButtons, true);
    }

    /**
     * @param windowButtons shows the iconify and maximize buttons
     * @param closeButton   shows the close button
     */
    public Frame(boolean windowButtons, boolean closeButton) {
        getStyleClass().add("frame");

        title.getStyleClass().add("frame-title");
        header.getStyleClass().add("frame-header");
        header.setLeading(title);

        HBox buttons = new HBox();
        buttons.getStyleClass().add("frame-header-buttons");
        if (windowButtons) {
            buttons.getChildren().addAll(
                    headerButton(HeaderButtonType.ICONIFY, "iconify"),
                    headerButton(HeaderButtonType.MAXIMIZE, "maximize"));
        }
        if (closeButton) {
            buttons.getChildren().add(headerButton(HeaderButtonType.CLOSE, "close"));
        }
        header.setTrailing(buttons);
        // Captured after the constructor's own classes are added, so a reset keeps frame-header
        // but drops any class a controller injected.
        headerStyleClasses = List.copyOf(header.getStyleClass());

        BorderPane body = new BorderPane(contentPane);
        body.setTop(header);
        getChildren().add(body);

        // The listener sits on a static property, which keeps this frame reachable until
        // onParentWindowClose removes it.
        NorvivexDCStage.scaleFactorProperty.addListener(scaleListener);
    }

    /**
     * A button of the header whose behaviour (iconify, maximize, close request) comes from the
     * header bar; its look comes from the theme.
     */
    private static Node headerButton(HeaderButtonType type, String styleClass) {
        Region icon = new Region();
        icon.getStyleClass().add("frame-header-icon");
        StackPane button = new StackPane(icon);
        button.getStyleClass().addAll("frame-header-button", styleClass);
        // setButtonType is what gives the plain StackPane its window action.
        HeaderBar.setButtonType(button, type);
        return button;
    }

    public Node getContent() {
        return content;
    }

    /**
     * Replaces the content. The header loses what the previous controller injected, and a
     * controller registered in the new node's properties may inject into it again.
     */
    public void setNode(Node node) {
        if (content != null) {
            // The content pane owns the one Scale and moves it from node to node, so a replaced
            // content is no longer scaled.
            content.getTransforms().remove(contentPane.scale);
        }
        content = node;
        // The reset happens before the null check, so clearing the content also clears any
        // injected header classes.
        header.getStyleClass().setAll(headerStyleClasses);
        if (node == null) {
            contentPane.getChildren().clear();
            return;
        }
        node.getTransforms().add(contentPane.scale);
        contentPane.getChildren().setAll(node);
        // Only a NorvivexFxController stored under CONTROLLER_PROPERTY is called; any other value
        // there is ignored.
        if (node.getProperties().get(CONTROLLER_PROPERTY) instanceof NorvivexFxController controller) {
            controller.headerInject(this);
        }
    }

    public Node getHeader() {
        return header;
    }

    public void setStageTitle(String stageTitle) {
        title.setText(stageTitle);
    }

    /**
     * Detaches the frame from the shared scale factor once its window is closed.
     */
    public void onParentWindowClose() {
        NorvivexDCStage.scaleFactorProperty.removeListener(scaleListener);
    }

    /**
     * Lays the content out at size / factor and draws it scaled by the factor, so a scaled
     * content still fills the frame.
     */
    private final class ContentPane extends Pane {

        /**
         * The pivot is the node's local origin, so scaling grows the content right and down from
         * the inset corner.
         */
        private final Scale scale = new Scale(1, 1, 0, 0);

        private ContentPane() {
            getStyleClass().add("frame-content");
        }

        /**
         * Gives 1 when scaleable is false, so the content then fills the pane at its natural size.
         */
        private double factor() {
            return scaleable ? NorvivexDCStage.scaleFactorProperty.get() : 1d;
        }

        @Override
        protected void layoutChildren() {
            double factor = factor();
            scale.setX(factor);
            scale.setY(factor);
            Insets insets = getInsets();
            double width = getWidth() - insets.getLeft() - insets.getRight();
            double height = getHeight() - insets.getTop() - insets.getBottom();
            for (Node child : getManagedChildren()) {
                // With factor 2 and a 400 x 300 inner area, the child is laid out at 200 x 150 and
                // drawn at 400 x 300 by the Scale.
                child.resizeRelocate(insets.getLeft(), insets.getTop(), width / factor, height / factor);
            }
        }

        @Override
        protected double computePrefWidth(double height) {
            Insets insets = getInsets();
            // Reports the drawn size: content 200 wide at factor 1.5 asks for 300 plus the insets.
            double inner = content == null ? 0 : content.prefWidth(-1) * factor();
            return insets.getLeft() + inner + insets.getRight();
        }

        @Override
        protected double computePrefHeight(double width) {
            Insets insets = getInsets();
            double inner = content == null ? 0 : content.prefHeight(-1) * factor();
            return insets.getTop() + inner + insets.getBottom();
        }
    }
}
