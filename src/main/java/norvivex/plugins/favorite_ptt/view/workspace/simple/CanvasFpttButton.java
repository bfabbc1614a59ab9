/*
 * Abstract JavaFX canvas base for favorite PTT buttons, declaring the drawing, sizing, text,
 * channel and ordering operations that each concrete button supplies. The constructor uses
 * reflection to copy the graphics context's internal Path2D into canvasPath, so subclasses can
 * work on it directly.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple;

import com.sun.javafx.geom.Path2D;

import java.lang.reflect.Field;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.favorite_ptt.FavoritePtt;

public abstract class CanvasFpttButton extends Canvas {
    public static final Logger logger = LoggerFactory.getLogger(CanvasFpttButton.class);
    public CanvasFpttButton() {

        // Access the graphics context's internal path through reflection
        try {
            // Field initializers run before this constructor body, so gc is already set when its
            // private path field is read here.
            Field privateField =
                    GraphicsContext.class.getDeclaredField("path");

            privateField.setAccessible(true);

            canvasPath = (Path2D) privateField.get(gc);
        } catch (Exception e) {
            logger.warn("ERROR REFLECTION");
        }
    }

    protected void initContext() {}

    public abstract void setShowGroup(boolean showGroup);

    protected abstract void repaint();

    public abstract void onResize(double xPos, double yPos);

    public abstract String getWhoTalking();

    public abstract void setWhoTalkingToPrint(String whoTalkingToPrint);

    public abstract void setSizeWhoTalking(Pair<Double, Double> size);

    public abstract String getChannelStatus();
    public abstract void setChannelStatusToPrint(String channelStatusToPrint);
    public abstract void setSizeChannelStatus(Pair<Double, Double> size);

    public abstract boolean isFPTTDisabled(boolean paintComponent);

    public abstract String getName();
    public abstract int getChannelId();
    public abstract void setNameToPrint(String nameToPrint);
    public abstract void setSizeName(Pair<Double, Double> size);

    public abstract boolean needCalculatePaint();
    public abstract void setColor(String color);

    public abstract int getOrder();
    public abstract void setOrder(int order);

    public abstract String getCrossAndMultiString();
    public abstract String getSipString();
    public abstract String getLxrGateString();
    public abstract String getLxrResourceString();
    public abstract void setSizeCrossChannels(Pair<Double, Double> size);

    public abstract void setCrossChannelsToPrint(String crossChannelsToPrint);
    public abstract void forceRepaint();

    public abstract void setSipTextWidth(double sipTextWidth);

    public abstract void setLxrGateTextWidth(double lxrGateTextWidth);

    public abstract void setLxrResTextWidth(double lxrResTextWidth);

    protected Path2D canvasPath = null;
    protected GraphicsContext gc = this.getGraphicsContext2D();

    /**
     * This base version has no backing entry and returns null; subclasses may override it.
     */
    public FavoritePtt getFavoritePtt() {
        return null;
    }

    public boolean needDisplayChange() {
        // True only when the button has a parent, the parent is visible, and the button itself is
        // visible.
        return getParent()!=null&& getParent().isVisible()&& this.isVisible();
    }
}
