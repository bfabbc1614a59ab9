/*
 * Base for application windows. Subclasses supply the id and the window, and this class restores
 * and saves the window's bounds through FrameState and runs the close sequence. Bounds are saved
 * on close only if afterShow created a FrameState. close hands the controller to the global
 * windows manager.
 */
package norvivex.dc.window;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.StageStyle;

import norvivex.Globals;
import norvivex.dc.FrameState;

public abstract class WindowController
{
	public abstract String getId();

	public boolean isAlwaysOnTop()
	{
		return alwaysOnTop;
	}

	public void setAlwaysOnTop(boolean alwaysOnTop)
	{
		this.alwaysOnTop = alwaysOnTop;
	}

	public abstract NorvivexWindow getWindow();

	protected FrameState frameState;
	protected boolean alwaysOnTop = false;
	protected boolean saveBounds = true;
	protected Runnable afterResore = null;
	protected StageStyle initStyle = null;
	private final List<CloseListener> closeListeners = new ArrayList<>();

	public void addCloseListener(CloseListener closeListener)
	{
		closeListeners.add(closeListener);
	}

	public void beforeShow()
	{
	}

	public void afterShow()
	{
		// With saveBounds false no FrameState is created, so beforeClose skips the save and stop.
		if (saveBounds)
		{
			frameState = new FrameState(getWindow(), getId());
			frameState.restore(getWindow().isResizable(), afterResore);
		}
	}

	public void beforeClose()
	{
		if (frameState != null)
		{
			frameState.save();
			frameState.stop();
		}

		if (getWindow().getFrame() != null)
		{
			getWindow().getFrame().onParentWindowClose();
		}

		getWindow().setContent(null);

		// Listeners run last, after the content is cleared, in the order they were added.
		for (CloseListener closeListener : closeListeners)
		{
			closeListener.onClose(this);
		}
	}

	public void close()
	{
		Globals.WINDOWS_MANAGER.closeWindow(this);
	}
}
