/*
 * Draws one favourite-PTT tile as a fixed 180 by 96 pixel rounded rectangle on the inherited
 * canvas context gc. The name and colour are read from the FavoritePtt once at construction, and
 * the setters can replace them later. Each text or colour setter stores its value and calls
 * repaint at once, so a caller never needs a separate redraw. Order, name, channel id and the SIP
 * and LXR strings are read from or written to the model, not kept in the tile. repaint always
 * rebuilds the whole picture: clear, fill, optional border, then three centred text lines.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple;

import javafx.geometry.VPos;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

import norvivex.plugins.favorite_ptt.FavoritePtt;

/**
 * A favourite-PTT tile drawn on its canvas: its colour, its name, and below it the talker and the
 * status of its channel, or the number of a SIP/TETRA/LXR tile.
 */
public class SimpleFpttButton extends CanvasFpttButton {

    /**
     * Fixed tile size applied in the constructor; the text baselines at y 24, 52 and 74 in repaint
     * assume this 96-pixel height.
     */
    public static final double WIDTH = 180;
    public static final double HEIGHT = 96;

    /**
     * The tile's model; setOrder writes through to it, so reordering tiles changes the FavoritePtt
     * itself.
     */
    private final FavoritePtt favoritePtt;
    /**
     * Can be null, because setNameToPrint does not guard it; repaint then prints an empty name.
     */
    private String nameToPrint;
    /**
     * These start as empty strings and their setters turn null into "", so repaint can pass them
     * to fillText unchecked.
     */
    private String whoTalkingToPrint = "";
    private String channelStatusToPrint = "";
    private String crossChannelsToPrint = "";
    /**
     * A CSS colour string for Color.web; a null or blank value makes repaint use the default fill.
     */
    private String color;
    private boolean showGroup;
    private boolean active;

    public SimpleFpttButton(FavoritePtt favoritePtt) {
        super();
        this.favoritePtt = favoritePtt;
        this.nameToPrint = favoritePtt.getName();
        this.color = favoritePtt.getColor();
        setWidth(WIDTH);
        setHeight(HEIGHT);
        // Runs after the size is set, so the first drawing covers the whole 180 by 96 area.
        repaint();
    }

    /** Marks the tile while its action runs (talking, listening, page open). */
    public void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public FavoritePtt getFavoritePtt() {
        return favoritePtt;
    }

    @Override
    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    @Override
    protected void repaint() {
        // The rounded fill leaves the corners uncovered, so without this clear the corners would
        // keep pixels from the previous drawing.
        gc.clearRect(0, 0, getWidth(), getHeight());
        // Color.web throws IllegalArgumentException for a string it cannot parse, and that
        // exception leaves repaint.
        Color fill = Color.web(color != null && !color.isBlank() ? color : "#3c4a5c");
        gc.setFill(active ? fill.brighter() : fill);
        gc.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 10, 10);
        if (active) {
            gc.setStroke(Color.WHITE);
            gc.setLineWidth(3);
            gc.strokeRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 10, 10);
        }
        // Text contrast is tested on the unbrightened fill. A white fill has brightness 1.0 and
        // gets black text; the default fill's largest component is 0x5c, about 0.36, so it gets
        // white text.
        gc.setFill(fill.getBrightness() > 0.7 ? Color.BLACK : Color.WHITE);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.setFont(Font.font(15));
        // The maxWidth of width minus 10, here 170 px, makes JavaFX squeeze a longer name
        // horizontally instead of letting it run past the tile.
        gc.fillText(nameToPrint != null ? nameToPrint : "", getWidth() / 2, 24, getWidth() - 10);
        gc.setFont(Font.font(12));
        // The cross-channel text takes the second line whenever it is non-empty, and the talker is
        // hidden until it is cleared again.
        String second = crossChannelsToPrint.isEmpty() ? whoTalkingToPrint : crossChannelsToPrint;
        gc.fillText(second, getWidth() / 2, 52, getWidth() - 10);
        gc.fillText(channelStatusToPrint, getWidth() / 2, 74, getWidth() - 10);
    }

    @Override
    public void onResize(double xPos, double yPos) {
        // Only moves the tile; its size stays fixed at WIDTH by HEIGHT.
        relocate(xPos, yPos);
    }

    @Override
    public String getWhoTalking() {
        return whoTalkingToPrint;
    }

    @Override
    public void setWhoTalkingToPrint(String whoTalkingToPrint) {
        this.whoTalkingToPrint = whoTalkingToPrint != null ? whoTalkingToPrint : "";
        repaint();
    }

    @Override
    public void setSizeWhoTalking(Pair<Double, Double> size) {
    }

    @Override
    public String getChannelStatus() {
        return channelStatusToPrint;
    }

    @Override
    public void setChannelStatusToPrint(String channelStatusToPrint) {
        this.channelStatusToPrint = channelStatusToPrint != null ? channelStatusToPrint : "";
        repaint();
    }

    @Override
    public void setSizeChannelStatus(Pair<Double, Double> size) {
    }

    @Override
    public boolean isFPTTDisabled(boolean paintComponent) {
        return isDisabled();
    }

    @Override
    public String getName() {
        return favoritePtt.getName();
    }

    @Override
    public int getChannelId() {
        return favoritePtt.getChannelId();
    }

    @Override
    public void setNameToPrint(String nameToPrint) {
        this.nameToPrint = nameToPrint;
        repaint();
    }

    @Override
    public void setSizeName(Pair<Double, Double> size) {
    }

    @Override
    public boolean needCalculatePaint() {
        return needDisplayChange();
    }

    @Override
    public void setColor(String color) {
        this.color = color;
        repaint();
    }

    @Override
    public int getOrder() {
        return favoritePtt.getOrder();
    }

    @Override
    public void setOrder(int order) {
        // There is no repaint here, because the order is never drawn.
        favoritePtt.setOrder(order);
    }

    @Override
    public String getCrossAndMultiString() {
        return crossChannelsToPrint;
    }

    @Override
    public String getSipString() {
        return favoritePtt.getSipResource();
    }

    @Override
    public String getLxrGateString() {
        return favoritePtt.getLxrGate();
    }

    @Override
    public String getLxrResourceString() {
        return favoritePtt.getLxrResource();
    }

    @Override
    public void setSizeCrossChannels(Pair<Double, Double> size) {
    }

    @Override
    public void setCrossChannelsToPrint(String crossChannelsToPrint) {
        this.crossChannelsToPrint = crossChannelsToPrint != null ? crossChannelsToPrint : "";
        repaint();
    }

    @Override
    public void forceRepaint() {
        repaint();
    }

    @Override
    public void setSipTextWidth(double sipTextWidth) {
    }

    @Override
    public void setLxrGateTextWidth(double lxrGateTextWidth) {
    }

    @Override
    public void setLxrResTextWidth(double lxrResTextWidth) {
    }
}
