package hob.awt;

import java.awt.Frame;

/**
** The program's window, with the factory that makes its components.
**/

public final class AppFrame extends Frame
{
	/**
	 * One factory per window; getComponentFactory always returns this same one.
	 */
	private final ComponentFactory factory = new ComponentFactory();

	public AppFrame(String title)
	{
		super(title);
	}

	public ComponentFactory getComponentFactory()
	{
		return factory;
	}
}
