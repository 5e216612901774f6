package hob.awt;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.event.ItemEvent;

/**
** A check box, or a radio button when it has a group.
**/

public final class CheckBox extends Checkbox
{
	CheckBox(String text, CheckboxGroup group)
	{
		// Starts unchecked; a null group makes a plain check box.
		super(text, false, group);
	}

	public boolean isSource(ItemEvent event)
	{
		// Compares by identity, so only events from this very box match.
		return event.getSource() == this;
	}
}
