package hob.awt;

import hob.cuc.EventConsumer;

/**
** An event for the AWT event thread: it hands source and argument to the consumer.
**/

public final class ConsumerEvent implements Runnable
{
	private final Object source;
	private final EventConsumer consumer;
	private final Object argument;

	public ConsumerEvent(Object source, EventConsumer consumer, Object argument)
	{
		this.source = source;
		this.consumer = consumer;
		this.argument = argument;
	}

	public void run()
	{
		// Runs on whatever thread calls run; EventPump.post puts it on the AWT event thread.
		consumer.deliverEvent(source, argument);
	}
}
