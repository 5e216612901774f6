package hob.awt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
** A panel that knows the factory that made it; with a title it is drawn as a framed group.
**/

public class Pane extends Panel
{
	private final ComponentFactory factory;
	private final String title;
	private final Insets insets;

	public Pane(ComponentFactory factory, LayoutManager layout, String title, Insets insets)
	{
		super(layout);
		this.factory = factory;
		this.title = title;
		// Null insets mean none.
		this.insets = (insets != null) ? insets : new Insets(0, 0, 0, 0);
	}

	public final ComponentFactory getFactory()
	{
		return factory;
	}

	/* Lays out and repaints what changed. */
	public final void refresh()
	{
		validate();
		repaint();
	}

	public Insets getInsets()
	{
		if(title == null)
			return insets;
		// A titled pane keeps room for its frame: 20 pixels above for the title, 10 on the other
		// sides; e.g. insets of 2 become 22, 12, 12, 12.
		return new Insets(insets.top + 20, insets.left + 10, insets.bottom + 10, insets.right + 10);
	}

	public void paint(Graphics g)
	{
		// The frame and title are drawn after the panel's own painting.
		super.paint(g);
		if(title != null)
		{
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(Color.gray);
			// The frame starts 8 pixels down, through the title's middle, and stays 2 pixels
			// inside each edge.
			g.drawRect(2, 8, getWidth() - 5, getHeight() - 11);
			g.setColor(getBackground());
			// Clears the frame line behind the title, with 3 pixels spare on each side of the
			// text.
			g.fillRect(8, 0, metrics.stringWidth(title) + 6, 16);
			g.setColor(getForeground());
			// A baseline at 8 plus half the ascent centres the text on the frame line.
			g.drawString(title, 11, 8 + metrics.getAscent() / 2);
		}
	}
}
