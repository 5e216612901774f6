/*
 * Holds the start options widgets, which a subclass creates, and moves them to and from the
 * session through three parallel tables of keys. loadSettings fills and sets the widgets, then
 * reset enables the fields of the selected display mode; onNext stores every widget back under its
 * key.
 */
package hob.loadbalancer;

import hob.awt.CheckBox;
import hob.awt.ChoiceInput;
import hob.awt.PasswordInput;
import hob.awt.TabPane;
import hob.awt.TextInput;

/**
** The start options page's widgets and the PageHandler defaults: each choice, check box and text
** field loads from and stores to one session key.
**/

abstract class BasePage implements PageHandler
{
	/**
	 * choiceKeys[i] belongs to choices()[i] and Strings.choiceEntries[i]; the same holds for
	 * checkKeys with checks() and textKeys with texts(), so reordering one means reordering its
	 * partners.
	 */
	private static final String[] choiceKeys = { "KEYBOARDLAYOUT", "KEYBOARDTYPE", "MONITOR", "DISPLAYMODE",
		"COLORDEPTH", "CLIPBOARD", "DRIVES", "SOUND", "SOUNDVOLUME", "SOUNDMUTE", "SOUNDBALANCE", "PRINTER" };
	private static final String[] checkKeys = { "LOCKUSER", "PROMPTUSER", "SMARTSIZING", "PRINTQUEUE", "SCANNER", "SMARTCARD" };
	private static final String[] textKeys = { "USERID", "PASSWORD", "DOMAIN", "SESSIONWIDTH", "SESSIONHEIGHT",
		"SCREENRATIOX", "SCREENRATIOY" };

	protected TabPane rootPanel;
	protected CheckBox lockUserCheck;
	protected CheckBox promptUserCheck;
	protected TextInput userNameField;
	protected PasswordInput passwordField;
	protected TextInput domainField;
	protected ChoiceInput keyboardLayoutChoice;
	protected ChoiceInput keyboardTypeChoice;
	protected CheckBox monitorCheck;
	protected ChoiceInput monitorChoice;
	protected CheckBox customSizeCheck;
	protected TextInput sessionWidthField;
	protected TextInput sessionHeightField;
	protected CheckBox screenRatioCheck;
	protected TextInput screenRatioXField;
	protected TextInput screenRatioYField;
	protected ChoiceInput displayModeChoice;
	protected CheckBox smartSizingCheck;
	protected ChoiceInput colorDepthChoice;
	protected ChoiceInput clipboardChoice;
	protected ChoiceInput drivesChoice;
	protected ChoiceInput soundChoice;
	protected ChoiceInput soundVolumeChoice;
	protected ChoiceInput soundMuteChoice;
	protected ChoiceInput soundBalanceChoice;
	protected ChoiceInput printerChoice;
	protected CheckBox printerCheck;
	protected CheckBox printerQueueCheck;
	protected CheckBox scannerCheck;
	protected CheckBox smartCardCheck;

	private ChoiceInput[] choices()
	{
		// Built on each call so it holds the fields as they are now; a subclass must create them
		// before loadSettings or onNext runs.
		return new ChoiceInput[] { keyboardLayoutChoice, keyboardTypeChoice, monitorChoice, displayModeChoice, colorDepthChoice,
			clipboardChoice, drivesChoice, soundChoice, soundVolumeChoice, soundMuteChoice,
			soundBalanceChoice, printerChoice };
	}

	private CheckBox[] checks()
	{
		return new CheckBox[] { lockUserCheck, promptUserCheck, smartSizingCheck, printerQueueCheck, scannerCheck, smartCardCheck };
	}

	private TextInput[] texts()
	{
		return new TextInput[] { userNameField, passwordField, domainField, sessionWidthField,
			sessionHeightField, screenRatioXField, screenRatioYField };
	}

	/* Fills the choices, sets the check boxes and the display mode from the session. */
	protected final void loadSettings(Session session)
	{
		ChoiceInput[] choices = choices();
		for(int i = 0; i < choices.length; i++)
		{
			for(String entry : Strings.choiceEntries[i])
				choices[i].add(entry);
			// The first entry is the fallback when the key is missing.
			choices[i].select(session.getString(choiceKeys[i], Strings.choiceEntries[i][0]));
		}
		CheckBox[] checks = checks();
		for(int i = 0; i < checks.length; i++)
			checks[i].setState(session.isEnabled(checkKeys[i]));
		// printerCheck is the opposite of the queue box and is not in checks(), so it is never
		// stored itself.
		printerCheck.setState(!printerQueueCheck.getState());
		// A stored width wins over a stored ratio, which wins over the monitor mode.
		if(session.isSet("SESSIONWIDTH"))
			customSizeCheck.setState(true);
		else if(session.isSet("SCREENRATIOX"))
			screenRatioCheck.setState(true);
		else
			monitorCheck.setState(true);
		updateLogonFields(session);
		// Called last so the enabled fields match the display mode just chosen; subclasses may
		// extend it.
		reset();
	}

	/* While the prompt box is checked the user is asked at logon, so the logon fields are off. */
	protected final void updateLogonFields(Session session)
	{
		boolean typed = !promptUserCheck.getState();
		userNameField.setEnabled(typed);
		passwordField.setEnabled(typed);
		domainField.setEnabled(typed);
	}

	/* Enables the fields that belong to the selected display mode. */
	protected void reset()
	{
		// Each field follows its mode's check box.
		monitorChoice.setEnabled(monitorCheck.getState());
		sessionWidthField.setEnabled(customSizeCheck.getState());
		sessionHeightField.setEnabled(customSizeCheck.getState());
		screenRatioXField.setEnabled(screenRatioCheck.getState());
		screenRatioYField.setEnabled(screenRatioCheck.getState());
	}

	public boolean canLeave(Session session, boolean check, int action, int from, int to)
	{
		// Action 0 may only leave with a valid session; every other action may always leave.
		if(action == 0)
			return session.isValid();
		return true;
	}

	public void start(WizardControl wizard, ScreenContext context)
	{
	}

	/* Stores the fields into the session; the size fields only for their display mode. */
	public int onNext(Session session, int action)
	{
		ChoiceInput[] choices = choices();
		for(int i = 0; i < choices.length; i++)
			session.setValue(choiceKeys[i], choices[i].getSelectedItem());
		CheckBox[] checks = checks();
		for(int i = 0; i < checks.length; i++)
			session.setValue(checkKeys[i], String.valueOf(checks[i].getState()));
		TextInput[] texts = texts();
		for(int i = 0; i < texts.length; i++)
			session.setValue(textKeys[i], (i < 3 || texts[i].isEnabled()) ? texts[i].getText() : null);
		return 0;
	}

	public int onBack(Session session, int action)
	{
		return 0;
	}
}
