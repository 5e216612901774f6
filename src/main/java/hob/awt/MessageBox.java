package hob.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
** A modal box with a text and a row of buttons.
**/

public final class MessageBox extends Dialog
{
	MessageBox(Frame owner, String title, String text, String[] buttons)
	{
		// Modal, so showModal blocks the caller until the box is disposed.
		super(owner, title, true);
		add(new Label(text), BorderLayout.CENTER);
		Panel row = new Panel();
		for(int i = 0; i < buttons.length; i++)
		{
			Button button = new Button(buttons[i]);
			// Every button closes the box; which button was pressed is not kept.
			button.addActionListener(e -> dispose());
			row.add(button);
		}
		add(row, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});
		// Packed before placing, so the centring uses the final size.
		pack();
		setLocationRelativeTo(owner);
	}

	/* Shows the box until it is closed. */
	public void showModal()
	{
		setVisible(true);
	}
}
