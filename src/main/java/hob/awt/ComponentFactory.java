/*
 * Builds the panes, layouts, constraints and controls of the pages, adding each control to its
 * parent pane as it is made. The constraint helpers all funnel into insetConstraints, which falls
 * back to a 2-pixel gap when no insets are given.
 */
package hob.awt;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Toolkit;

/**
** Makes the panes and controls of the pages; anchors and fills are GridBagConstraints' values.
**/

public final class ComponentFactory
{
	/**
	 * Default spacing around every cell when a caller passes null insets.
	 */
	private static final Insets gap = new Insets(2, 2, 2, 2);

	/**
	 * Returns the component with its own type, so a caller can go on using it, as addCaption does
	 * with setFont.
	 */
	private static <T extends Component> T add(Pane parent, Object constraints, T component)
	{
		parent.add(component, constraints);
		return component;
	}

	public TabPane createTabs(Pane parent, Object owner)
	{
		// The tabs go in the parent's CENTER, so the parent is meant to use a BorderLayout.
		return add(parent, BorderLayout.CENTER, new TabPane(this));
	}

	public Pane addTab(TabPane tabs, String title, LayoutManager layout, Insets insets)
	{
		Pane tab = new Pane(this, layout, null, insets);
		// The TabPane shows the first tab added as soon as it arrives.
		tabs.addTab(title, tab);
		return tab;
	}

	/* A grid whose columns and rows share the extra space by their weights. */
	public LayoutManager createGridLayout(GridWeight[] columns, GridWeight[] rows)
	{
		// columnWidths and rowHeights hold the minimum sizes, e.g. columns {weight 1, min 100} and
		// {weight 0, min 0} give the first column all spare width and at least 100 pixels.
		GridBagLayout layout = new GridBagLayout();
		layout.columnWeights = new double[columns.length];
		layout.columnWidths = new int[columns.length];
		for(int i = 0; i < columns.length; i++)
		{
			layout.columnWeights[i] = columns[i].weight;
			layout.columnWidths[i] = columns[i].minimum;
		}
		layout.rowWeights = new double[rows.length];
		layout.rowHeights = new int[rows.length];
		for(int i = 0; i < rows.length; i++)
		{
			layout.rowWeights[i] = rows[i].weight;
			layout.rowHeights[i] = rows[i].minimum;
		}
		return layout;
	}

	public LayoutManager createGridBag()
	{
		return new GridBagLayout();
	}

	public LayoutManager createBorderLayout(int horizontalGap, int verticalGap)
	{
		return new BorderLayout(horizontalGap, verticalGap);
	}

	/* A framed group with a title in the placer's cell. */
	public Pane addGroup(Pane parent, GroupPlacer placer, LayoutManager layout, String title)
	{
		Pane group = new Pane(this, layout, title, null);
		// Only the width is forced; a height of 0 leaves the height to the group's contents.
		group.setMinimumSize(new Dimension(placer.width, 0));
		// Zero weights keep the group from taking spare space while BOTH fills its cell; the
		// placer is not advanced here, so the caller calls advance before the next group or it
		// lands in the same cell.
		return add(parent, insetConstraints(placer.x, placer.y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, null), group);
	}

	public Pane addPanel(Pane parent, Object constraints, LayoutManager layout)
	{
		return add(parent, constraints, new Pane(this, layout, null, null));
	}

	public GridBagConstraints insetConstraints(int x, int y, int width, int height, double weightX, double weightY, int anchor, int fill, Insets insets)
	{
		return new GridBagConstraints(x, y, width, height, weightX, weightY, anchor, fill, (insets != null) ? insets : gap, 0, 0);
	}

	public GridBagConstraints constraints(int x, int y, int width, int height, int anchor)
	{
		// No weight and no fill, so the component keeps its preferred size.
		return insetConstraints(x, y, width, height, 0.0, 0.0, anchor, GridBagConstraints.NONE, null);
	}

	public GridBagConstraints fillConstraints(int x, int y, int width, int height, double weightX, int anchor, int fill)
	{
		return insetConstraints(x, y, width, height, weightX, 0.0, anchor, fill, null);
	}

	/* One row high, at the west of its cells. */
	public GridBagConstraints cellConstraints(int x, int y, int width)
	{
		return constraints(x, y, width, 1, GridBagConstraints.WEST);
	}

	/* The image resource at path, at 32 by 32 pixels. */
	public void addImage(Pane parent, Object constraints, String path)
	{
		// The image may still be loading; passing the canvas as observer in paint lets AWT repaint
		// it as the pixels arrive.
		Image image = Toolkit.getDefaultToolkit().getImage(ComponentFactory.class.getResource(path));
		Canvas view = new Canvas()
		{
			public void paint(Graphics g)
			{
				g.drawImage(image, 0, 0, 32, 32, this);
			}
		};
		// Without a preferred size an empty Canvas would be laid out at no size.
		view.setPreferredSize(new Dimension(32, 32));
		add(parent, constraints, view);
	}

	public void addLabel(Pane parent, Object constraints, String text)
	{
		add(parent, constraints, new Label(text));
	}

	/* A label in bold. */
	public void addCaption(Pane parent, Object constraints, String text)
	{
		add(parent, constraints, new Label(text)).setFont(new Font(Font.DIALOG, Font.BOLD, 12));
	}

	public CheckBox addCheckBox(Pane parent, Object constraints, String text)
	{
		return add(parent, constraints, new CheckBox(text, null));
	}

	public Object createGroup()
	{
		// Returned as Object so callers need no AWT type; addRadioButton casts it back, so a group
		// must come from here.
		return new CheckboxGroup();
	}

	public CheckBox addRadioButton(Pane parent, Object constraints, String text, Object group)
	{
		return add(parent, constraints, new CheckBox(text, (CheckboxGroup)group));
	}

	public TextInput addTextField(Pane parent, Object constraints, int columns, String text)
	{
		return add(parent, constraints, new TextInput(text, columns));
	}

	public PasswordInput addPasswordField(Pane parent, Object constraints, int columns)
	{
		return add(parent, constraints, new PasswordInput(columns));
	}

	public ChoiceInput addChoice(Pane parent, Object constraints)
	{
		return add(parent, constraints, new ChoiceInput());
	}

	public ListBox addList(Pane parent, Object constraints)
	{
		return add(parent, constraints, new ListBox());
	}

	public MessageBox createMessageBox(Frame owner, String title, String text, String[] buttons)
	{
		// The box is only built, and stays hidden until showModal is called.
		return new MessageBox(owner, title, text, buttons);
	}
}
