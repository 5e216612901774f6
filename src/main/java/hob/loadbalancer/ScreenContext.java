/*
 * Carries the wizard's window to every page's start method.
 */
package hob.loadbalancer;

import hob.awt.AppFrame;

final class ScreenContext
{
	final AppFrame window;

	ScreenContext(AppFrame window)
	{
		this.window = window;
	}
}
