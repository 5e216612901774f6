/*
 * Shows one pane at a time under a row of buttons, each button selecting its tab by its card name,
 * the tab's index in decimal.
 */
package hob.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.util.ArrayList;

/**
** Tabs: a row of buttons over the tab that is selected.
**/

public final class TabPane extends Pane
{
	private final Panel header = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	private final Panel body = new Panel(new CardLayout());
	private final ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * -1 until the first tab is added and selected.
	 */
	private int selected = -1;

	TabPane(ComponentFactory factory)
	{
		super(factory, new BorderLayout(), null, null);
		add(header, BorderLayout.NORTH);
		add(body, BorderLayout.CENTER);
	}

	void addTab(String title, Pane tab)
	{
		int index = buttons.size();
		Button button = new Button(title);
		// Each button keeps the index it was added with.
		button.addActionListener(e -> select(index));
		buttons.add(button);
		header.add(button);
		body.add(tab, String.valueOf(index));
		if(index == 0)
			select(0);
	}

	/* Shows tab index; its button is drawn bold. */
	public void select(int index)
	{
		if(selected >= 0)
			buttons.get(selected).setFont(null);
		selected = index;
		buttons.get(index).setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		((CardLayout)body.getLayout()).show(body, String.valueOf(index));
	}

	public int getSelectedTab()
	{
		return selected;
	}
}
