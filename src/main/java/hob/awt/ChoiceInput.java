/*
 * An AWT drop-down choice that the component factory creates.
 */
package hob.awt;

import java.awt.Choice;

public final class ChoiceInput extends Choice
{
}
