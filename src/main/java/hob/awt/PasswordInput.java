package hob.awt;

/**
** A text field that shows * for each character.
**/

public final class PasswordInput extends TextInput
{
	PasswordInput(int columns)
	{
		super("", columns);
		// Only the display is masked; getText returns the typed text.
		setEchoChar('*');
	}
}
