package hob.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
** Runs dispatched events in order on one thread of its own.
**/

public final class Dispatcher
{
	private static final ExecutorService thread = Executors.newSingleThreadExecutor(task ->
	{
		Thread t = new Thread(task, "Dispatcher");
		// A daemon thread, so pending events do not keep the program from exiting.
		t.setDaemon(true);
		return t;
	});

	public static void dispatch(Dispatchable target, int id, Object argument)
	{
		// Events run one at a time in the order dispatched; a slow one holds up the rest.
		thread.execute(() -> target.dispatchEvent(id, argument));
	}
}
