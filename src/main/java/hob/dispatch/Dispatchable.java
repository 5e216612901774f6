/*
 * Receives events that the Dispatcher runs on its own thread.
 */
package hob.dispatch;

public interface Dispatchable
{
	void dispatchEvent(int id, Object argument);
}
