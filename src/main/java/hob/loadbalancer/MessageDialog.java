package hob.loadbalancer;

import hob.awt.ComponentFactory;
import hob.awt.Pane;

import java.awt.BorderLayout;
import java.awt.Label;

/**
** A page body with a title, a content pane and a message line with an optional icon.
**/

final class MessageDialog
{
	Pane panel;
	Pane content;
	private Pane icon;
	private Label message;

	static MessageDialog create(Pane parent, Object owner, String title, String icon)
	{
		ComponentFactory factory = parent.getFactory();
		MessageDialog dialog = new MessageDialog();
		// The owner argument is not used; all parts hang off parent's factory.
		dialog.panel = factory.addPanel(parent, BorderLayout.CENTER, factory.createBorderLayout(5, 5));
		factory.addCaption(dialog.panel, BorderLayout.NORTH, title);
		dialog.content = factory.addPanel(dialog.panel, BorderLayout.CENTER, factory.createBorderLayout(5, 5));
		Pane line = factory.addPanel(dialog.panel, BorderLayout.SOUTH, factory.createBorderLayout(5, 5));
		// This panel holds at most one icon; setMessage empties and refills it.
		dialog.icon = factory.addPanel(line, BorderLayout.WEST, factory.createBorderLayout(0, 0));
		dialog.message = new Label();
		line.add(dialog.message, BorderLayout.CENTER);
		// Starts with empty text, so the message line takes space from the start.
		dialog.setMessage("", icon);
		return dialog;
	}

	/* Shows the text with the icon resource, or with no icon for null; refresh the panel after. */
	void setMessage(String text, String icon)
	{
		message.setText(text);
		// The old icon is removed first, so a null icon leaves the line with none.
		this.icon.removeAll();
		if(icon != null)
			panel.getFactory().addImage(this.icon, BorderLayout.CENTER, icon);
	}
}
