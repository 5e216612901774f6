package hob.awt;

import java.awt.EventQueue;

public final class EventPump
{
	private static final EventPump instance = new EventPump();

	public static EventPump getInstance()
	{
		return instance;
	}

	/* The event's consumer runs on the AWT event thread. */
	public void post(ConsumerEvent event)
	{
		// Returns at once; posted events run in the order posted.
		EventQueue.invokeLater(event);
	}
}
