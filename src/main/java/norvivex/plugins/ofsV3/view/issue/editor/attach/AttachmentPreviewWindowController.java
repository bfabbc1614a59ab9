/*
 * Creates and holds a preview window for an attachment. build makes a window with a 640 by 480
 * frame, gives the window and the frame the same title, sets the icons and returns a controller.
 * That controller reports the caller's window id through getId, and the window is found again by
 * that key.
 */
package norvivex.plugins.ofsV3.view.issue.editor.attach;

import javafx.scene.Scene;

import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;
import norvivex.dc.window.WindowController;

/**
 * The window of an attachment's preview; its id ties it to the editor tab that opened it.
 */
public class AttachmentPreviewWindowController extends WindowController {
    private final String id;
    private final NorvivexWindow window;

    private AttachmentPreviewWindowController(String id, NorvivexWindow window) {
        this.id = id;
        this.window = window;
    }

    public static AttachmentPreviewWindowController build(String windowId, String title) {
        NorvivexWindow window = new NorvivexWindow();
        Frame frame = new Frame(false, true);
        frame.setPrefSize(640, 480);
        window.setScene(new Scene(frame));
        window.setTitle(title);
        frame.setStageTitle(title);
        window.setupIcons();
        return new AttachmentPreviewWindowController(windowId, window);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public NorvivexWindow getWindow() {
        return window;
    }
}
