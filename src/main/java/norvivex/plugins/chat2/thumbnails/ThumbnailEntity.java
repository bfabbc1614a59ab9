/*
 * Immutable pair of a file key and its loaded JavaFX image; MessageCell gets one from the
 * controller by file id and shows its image as the attachment preview.
 */
package norvivex.plugins.chat2.thumbnails;

import javafx.scene.image.Image;

/**
 * The preview of an image attachment, by the id of its file in the server's file store.
 */
public class ThumbnailEntity {
    private final String hash;
    private final Image image;

    public ThumbnailEntity(String hash, Image image) {
        this.hash = hash;
        this.image = image;
    }

    public String getHash() {
        return hash;
    }

    public Image getImage() {
        return image;
    }
}
