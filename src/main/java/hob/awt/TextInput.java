/*
 * An AWT text field created only through the component factory.
 */
package hob.awt;

import java.awt.TextField;

public class TextInput extends TextField
{
	TextInput(String text, int columns)
	{
		super(text, columns);
	}
}
