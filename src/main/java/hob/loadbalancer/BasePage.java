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
	private static final String[] choiceKeys = { "KEYBOARDLAYOUT", "KEYBOARDTYPE", "MONITOR", "DISPLAYMODE",
		"COLORDEPTH", "CLIPBOARD", "DRIVES", "SOUND", "SOUNDVOLUME", "SOUNDMUTE", "SOUNDBALANCE", "PRINTER" };
	private static final String[] checkKeys = { "LOCKUSER", "PROMPTUSER", "SMARTSIZING", "PRINTQUEUE", "SCANNER", "SMARTCARD" };
	private static final String[] textKeys = { "USERID", "PASSWORD", "DOMAIN", "SESSIONWIDTH", "SESSIONHEIGHT",
		"SCREENRATIOX", "SCREENRATIOY" };

	protected TabPane rootPanel;
	protected CheckBox userLockCheck;
	protected CheckBox userLockAction;
	protected TextInput userNameField;
	protected PasswordInput userDomainField;
	protected TextInput userDomainAction;
	protected ChoiceInput keyboardCheck;
	protected ChoiceInput keyboardAction;
	protected CheckBox monitorCheck;
	protected ChoiceInput monitorAction;
	protected CheckBox monitorSelectCheck;
	protected TextInput sessionWidthField;
	protected TextInput sessionHeightField;
	protected CheckBox screenRatioCheck;
	protected TextInput screenRatioXField;
	protected TextInput screenRatioYField;
	protected ChoiceInput paletteAction;
	protected CheckBox paletteCheck;
	protected ChoiceInput clipboardAction;
	protected ChoiceInput clipboardLabel;
	protected ChoiceInput diskDriveAction;
	protected ChoiceInput loudspeakerAction;
	protected ChoiceInput loudspeakerVolumeCheck;
	protected ChoiceInput loudspeakerMuteCheck;
	protected ChoiceInput loudspeakerBalanceCheck;
	protected ChoiceInput printerAction;
	protected CheckBox printerCheck;
	protected CheckBox printerQueueCheck;
	protected CheckBox scannerCheck;
	protected CheckBox smartCardCheck;

	private ChoiceInput[] choices()
	{
		return new ChoiceInput[] { keyboardCheck, keyboardAction, monitorAction, paletteAction, clipboardAction,
			clipboardLabel, diskDriveAction, loudspeakerAction, loudspeakerVolumeCheck, loudspeakerMuteCheck,
			loudspeakerBalanceCheck, printerAction };
	}

	private CheckBox[] checks()
	{
		return new CheckBox[] { userLockCheck, userLockAction, paletteCheck, printerQueueCheck, scannerCheck, smartCardCheck };
	}

	private TextInput[] texts()
	{
		return new TextInput[] { userNameField, userDomainField, userDomainAction, sessionWidthField,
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
			choices[i].select(session.getString(choiceKeys[i], Strings.choiceEntries[i][0]));
		}
		CheckBox[] checks = checks();
		for(int i = 0; i < checks.length; i++)
			checks[i].setState(session.isEnabled(checkKeys[i]));
		printerCheck.setState(!printerQueueCheck.getState());
		if(session.isSet("SESSIONWIDTH"))
			monitorSelectCheck.setState(true);
		else if(session.isSet("SCREENRATIOX"))
			screenRatioCheck.setState(true);
		else
			monitorCheck.setState(true);
		updateLogonFields(session);
		reset();
	}

	/* While the prompt box is checked the user is asked at logon, so the logon fields are off. */
	protected final void updateLogonFields(Session session)
	{
		boolean typed = !userLockAction.getState();
		userNameField.setEnabled(typed);
		userDomainField.setEnabled(typed);
		userDomainAction.setEnabled(typed);
	}

	/* Enables the fields that belong to the selected display mode. */
	protected void reset()
	{
		monitorAction.setEnabled(monitorCheck.getState());
		sessionWidthField.setEnabled(monitorSelectCheck.getState());
		sessionHeightField.setEnabled(monitorSelectCheck.getState());
		screenRatioXField.setEnabled(screenRatioCheck.getState());
		screenRatioYField.setEnabled(screenRatioCheck.getState());
	}

	public boolean canLeave(Session session, boolean check, int action, int from, int to)
	{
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
