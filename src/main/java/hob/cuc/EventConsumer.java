/*
 * Receives events that a ConsumerEvent delivers on the AWT thread.
 */
package hob.cuc;

public interface EventConsumer
{
	void deliverEvent(Object source, Object argument);
}
