package hob.awt;

import java.awt.Cursor;
import java.awt.List;

/**
** A list that can be busy: while busy it shows the wait cursor and its events are not acted on.
**/

public final class ListBox extends List
{
	private boolean busy;

	public void selectFirst()
	{
		select(0);
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
		// The cursor shows the state; callers check isActive before acting on an event.
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public boolean isActive()
	{
		return !busy;
	}
}
