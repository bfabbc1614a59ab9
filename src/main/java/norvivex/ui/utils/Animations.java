/*
 * Static helpers that run FadeTransitions on a node. Only showAndHideNode keeps state: it stores
 * its running animation in the node's properties so that a repeat call can stop it.
 */
package norvivex.ui.utils;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Short opacity animations of the login and main window content.
 */
public final class Animations {

    /**
     * Node property holding the running showAndHideNode animation of the node.
     */
    private static final String SHOW_AND_HIDE_KEY = "norvivex-show-and-hide";

    /**
     * Length of the fade after the hold, so a call with 2000 ms takes 2300 ms before onHidden
     * runs.
     */
    private static final Duration HIDE_FADE = Duration.millis(300);

    private Animations() {
    }

    /**
     * Fades the node out, then runs onFinished.
     */
    public static void opacityOutNode(Node node, int millis, Runnable onFinished) {
        // With no from value, the fade starts at the node's current opacity, so a half-faded node
        // fades only the rest of the way.
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(0);
        fade.setOnFinished(event -> {
            if (onFinished != null) {
                onFinished.run();
            }
        });
        fade.play();
    }

    public static void opacityInNode(Node node, int millis) {
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(1);
        fade.play();
    }

    /**
     * Shows the node at full opacity for millis, fades it out, then runs onHidden. A new call for
     * the same node restarts the time, so a replaced message gets its full time.
     */
    public static void showAndHideNode(Node node, int millis, Runnable onHidden) {
        // Stopping does not fire the old animation's onFinished, so its onHidden never runs, and
        // its key is overwritten below.
        if (node.getProperties().get(SHOW_AND_HIDE_KEY) instanceof Animation running) {
            running.stop();
        }
        // Restores full opacity in case the old animation was stopped mid-fade.
        node.setOpacity(1);
        FadeTransition fade = new FadeTransition(HIDE_FADE, node);
        fade.setToValue(0);
        SequentialTransition showAndHide = new SequentialTransition(new PauseTransition(Duration.millis(millis)), fade);
        showAndHide.setOnFinished(event -> {
            // Removed first, so a later call finds no finished animation to stop.
            node.getProperties().remove(SHOW_AND_HIDE_KEY);
            if (onHidden != null) {
                onHidden.run();
            }
            // Ready for the next time the node is shown.
            node.setOpacity(1);
        });
        node.getProperties().put(SHOW_AND_HIDE_KEY, showAndHide);
        showAndHide.play();
    }
}
