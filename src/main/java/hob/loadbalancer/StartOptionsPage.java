/*
 * Builds a four-tab options page for logon, display, system resources and local resources, and
 * keeps each input in a field. buildLayout creates all tabs and controls, stores them, and only
 * then calls loadSettings with the session. Item events from the prompt-user check box and the
 * three display-mode radio buttons come back to itemStateChanged, which works with the session
 * saved by the latest canLeave call. showHelp picks a help page from the selected tab, following
 * the order in which the tabs were added.
 */
package hob.loadbalancer;

import hob.awt.CheckBox;
import hob.awt.ChoiceInput;
import hob.awt.ComponentFactory;
import hob.awt.GridWeight;
import hob.awt.GroupPlacer;
import hob.awt.Pane;
import hob.awt.PasswordInput;
import hob.awt.TabPane;
import hob.awt.TextInput;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class StartOptionsPage
    extends BasePage
    implements PageHandler, ItemListener
{

    public final void buildLayout(Pane parent, Object owner, Session session)
    {
        ComponentFactory factory = parent.getFactory();
        // insets pads each tab, and iconInsets leaves 15 pixels to the right of each group's icon,
        // before its controls.
        Insets insets = new Insets(5, 5, 5, 5);
        Insets iconInsets = new Insets(0, 0, 0, 15);
        // Tabs are added in the order logon, display, system resources, local resources, and
        // showHelp maps selected-tab indexes 0 to 3 in this same order.
        TabPane tabs = factory.createTabs(parent, owner);

        // Logon tab
        GridWeight logonColumns[] = new GridWeight[1];
        // One column of weight 1.0 and two rows of weight 0.5, one row for each group added below
        // through logonPlacer. Both rows share one GridWeight object.
        logonColumns[0] = new GridWeight(1.0F, 0);
        GridWeight logonRows[] = new GridWeight[2];
        logonRows[0] = new GridWeight(0.5F, 0);
        logonRows[1] = logonRows[0];
        Pane logonTab = factory.addTab(tabs, Strings.logon, factory.createGridLayout(logonColumns, logonRows), insets);
        // Each tab gets its own GroupPlacer, and advance is called right after each group is
        // added. On every tab the number of groups equals the number of grid rows.
        GroupPlacer logonPlacer = new GroupPlacer(0, 0, 209);
        // Unlike the other groups, the logon controls go into an inner panel added to the group,
        // so logonGroup refers to that panel, not to the group itself.
        Pane logonGroup = factory.addPanel(factory.addGroup(logonTab, logonPlacer, factory.createGridBag(), Strings.logon), factory.insetConstraints(0, 0, 0, 0, 1.0, 1.0, 18, 1, null), factory.createGridBag());
        logonPlacer.advance();
        // Every group starts with an icon at 0,0, and its controls begin at column 1.
        factory.addImage(logonGroup, factory.insetConstraints(0, 0, 1, 6, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/user1_lock.png");
        // The lock and prompt check boxes are not in a radio group. Only promptUserCheck gets an
        // item listener, further down.
        CheckBox lockUserCheck = factory.addCheckBox(logonGroup, factory.constraints(1, 0, 0, 1, 17), Strings.lockUserText);
        CheckBox promptUserCheck = factory.addCheckBox(logonGroup, factory.constraints(1, 1, 0, 1, 17), Strings.promptUserText);
        factory.addLabel(logonGroup, factory.constraints(1, 2, 1, 1, 17), Strings.userIdLabel);
        // The user id and domain fields start with session text from USERID and DOMAIN and are 16
        // columns wide.
        TextInput userNameField = factory.addTextField(logonGroup, factory.fillConstraints(2, 2, 0, 1, 0.0, 17, 2), 16, session.getText("USERID"));
        factory.addLabel(logonGroup, factory.constraints(1, 3, 1, 1, 17), Strings.passwordLabel);
        // The password field gets no initial text, unlike the user-id and domain fields.
        PasswordInput passwordField = factory.addPasswordField(logonGroup, factory.fillConstraints(2, 3, 0, 1, 0.0, 17, 2), 16);
        factory.addLabel(logonGroup, factory.constraints(1, 4, 1, 1, 17), Strings.domainLabel);
        TextInput domainField = factory.addTextField(logonGroup, factory.fillConstraints(2, 4, 0, 1, 0.0, 17, 2), 16, session.getText("DOMAIN"));
        Pane keyboardGroup = factory.addGroup(logonTab, logonPlacer, factory.createGridBag(), Strings.keyboard);
        logonPlacer.advance();
        factory.addImage(keyboardGroup, factory.insetConstraints(0, 0, 1, 3, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/keyboard.png");
        factory.addLabel(keyboardGroup, factory.constraints(1, 0, 1, 1, 17), Strings.keyboardLayoutLabel);
        // No items are added to either keyboard choice in this method.
        ChoiceInput keyboardLayoutChoice = factory.addChoice(keyboardGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));
        factory.addCaption(keyboardGroup, factory.cellConstraints(1, 1, 1), Strings.keyboardTypeLabel);
        ChoiceInput keyboardTypeChoice = factory.addChoice(keyboardGroup, factory.fillConstraints(2, 1, 0, 1, 0.0, 17, 2));

        // Display tab
        GridWeight displayColumns[] = new GridWeight[1];
        // Uses the same two-row grid as the logon tab, here holding the display group and the
        // colors group.
        displayColumns[0] = new GridWeight(1.0F, 0);
        GridWeight displayRows[] = new GridWeight[2];
        displayRows[0] = new GridWeight(0.5F, 0);
        displayRows[1] = displayRows[0];
        Pane displayTab = factory.addTab(tabs, Strings.display, factory.createGridLayout(displayColumns, displayRows), insets);
        GroupPlacer displayPlacer = new GroupPlacer(0, 0, 209);
        Pane displayGroup = factory.addGroup(displayTab, displayPlacer, factory.createGridBag(), Strings.display);
        displayPlacer.advance();
        factory.addImage(displayGroup, factory.insetConstraints(0, 0, 1, 6, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/monitor2.png");
        // monitorCheck, customSizeCheck and screenRatioCheck share displayModeGroup, so they act
        // as one radio set; each of them also sends item events to this page.
        Object displayModeGroup = factory.createGroup();
        CheckBox monitorCheck = factory.addRadioButton(displayGroup, factory.constraints(1, 0, 2, 1, 17), Strings.monitorText, displayModeGroup);
        ChoiceInput monitorChoice = factory.addChoice(displayGroup, factory.fillConstraints(3, 0, 0, 1, 0.0, 17, 2));
        CheckBox customSizeCheck = factory.addRadioButton(displayGroup, factory.constraints(1, 1, 0, 1, 17), Strings.customSizeText, displayModeGroup);
        Insets indentInsets = new Insets(0, 30, 0, 0);
        // indentInsets shifts the width and height panel 30 pixels to the right under its radio
        // button, and the ratio panel below uses the same indent.
        Pane sizePanel = factory.addPanel(displayGroup, factory.insetConstraints(1, 2, 0, 1, 1.0, 0.0, 17, 2, indentInsets), factory.createGridBag());
        factory.addLabel(sizePanel, factory.constraints(0, 0, 1, 0, 17), Strings.widthLabel);
        Insets fieldInsets = new Insets(0, 0, 0, 5);
        // fieldInsets leaves 5 pixels after the width field before the height label. The size
        // fields start from SESSIONWIDTH and SESSIONHEIGHT and are 5 columns wide.
        TextInput sessionWidthField = factory.addTextField(sizePanel, factory.insetConstraints(1, 0, 1, 0, 0.0, 0.0, 17, 0, fieldInsets), 5, session.getText("SESSIONWIDTH"));
        factory.addLabel(sizePanel, factory.constraints(2, 0, 1, 0, 17), Strings.heightLabel);
        TextInput sessionHeightField = factory.addTextField(sizePanel, factory.fillConstraints(3, 0, 0, 0, 0.0, 17, 0), 5, session.getText("SESSIONHEIGHT"));
        CheckBox screenRatioCheck = factory.addRadioButton(displayGroup, factory.constraints(1, 3, 0, 1, 17), Strings.screenRatioText, displayModeGroup);
        Pane ratioPanel = factory.addPanel(displayGroup, factory.insetConstraints(1, 4, 0, 1, 1.0, 0.0, 17, 2, indentInsets), factory.createGridBag());
        factory.addLabel(ratioPanel, factory.constraints(0, 0, 1, 0, 17), Strings.widthLabel);
        // The ratio fields reuse the width and height labels and start from SCREENRATIOX and
        // SCREENRATIOY.
        TextInput screenRatioXField = factory.addTextField(ratioPanel, factory.insetConstraints(1, 0, 1, 0, 0.0, 0.0, 17, 0, fieldInsets), 5, session.getText("SCREENRATIOX"));
        factory.addLabel(ratioPanel, factory.constraints(2, 0, 1, 0, 17), Strings.heightLabel);
        TextInput screenRatioYField = factory.addTextField(ratioPanel, factory.fillConstraints(3, 0, 0, 0, 0.0, 17, 0), 5, session.getText("SCREENRATIOY"));
        // A 20-pixel top inset separates the display mode label and choice from the radio set, and
        // the check box that follows gets a 5-pixel top inset.
        factory.addLabel(displayGroup, factory.insetConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(20, 0, 0, 0)), Strings.displayModeLabel);
        ChoiceInput displayModeChoice = factory.addChoice(displayGroup, factory.insetConstraints(2, 5, 0, 1, 1.0, 0.0, 17, 2, new Insets(20, 0, 0, 0)));
        CheckBox smartSizingCheck = factory.addCheckBox(displayGroup, factory.insetConstraints(1, 6, 0, 0, 1.0, 0.0, 17, 2, new Insets(5, 0, 0, 0)), Strings.displayOptionText);
        Pane paletteGroup = factory.addGroup(displayTab, displayPlacer, factory.createGridBag(), Strings.colors);
        displayPlacer.advance();
        factory.addImage(paletteGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/palette.png");
        factory.addLabel(paletteGroup, factory.constraints(1, 0, 1, 1, 17), Strings.colorDepthLabel);
        // colorDepthChoice is the only control in the colors group besides its icon.
        ChoiceInput colorDepthChoice = factory.addChoice(paletteGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));

        // System resources tab
        GridWeight systemColumns[] = new GridWeight[1];
        // Three rows of weight 1.0, filled by the clipboard, drives and sound groups, all sharing
        // one GridWeight object.
        systemColumns[0] = new GridWeight(1.0F, 0);
        GridWeight systemRows[] = new GridWeight[3];
        systemRows[0] = new GridWeight(1.0F, 0);
        systemRows[1] = systemRows[0];
        systemRows[2] = systemRows[0];
        Pane systemTab = factory.addTab(tabs, Strings.systemResources, factory.createGridLayout(systemColumns, systemRows), insets);
        GroupPlacer systemPlacer = new GroupPlacer(0, 0, 209);
        Pane clipboardGroup = factory.addGroup(systemTab, systemPlacer, factory.createGridBag(), Strings.clipboard);
        systemPlacer.advance();
        factory.addImage(clipboardGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/clipboard.png");
        // This is the only label built by appending a colon to its string.
        factory.addLabel(clipboardGroup, factory.constraints(1, 0, 1, 1, 17), Strings.clipboardText + ":");
        ChoiceInput clipboardChoice = factory.addChoice(clipboardGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));
        Pane driveGroup = factory.addGroup(systemTab, systemPlacer, factory.createGridBag(), Strings.drives);
        systemPlacer.advance();
        factory.addImage(driveGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/diskdrive.png");
        factory.addLabel(driveGroup, factory.constraints(1, 0, 1, 1, 17), Strings.drivesLabel);
        ChoiceInput drivesChoice = factory.addChoice(driveGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));
        Pane soundGroup = factory.addGroup(systemTab, systemPlacer, factory.createGridBag(), Strings.sound);
        systemPlacer.advance();
        // The sound group holds four label and choice pairs: output, volume, mute and balance.
        factory.addImage(soundGroup, factory.insetConstraints(0, 0, 1, 5, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/loudspeaker.png");
        factory.addLabel(soundGroup, factory.constraints(1, 0, 1, 1, 17), Strings.soundOutputLabel);
        ChoiceInput soundChoice = factory.addChoice(soundGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));
        factory.addLabel(soundGroup, factory.constraints(1, 1, 1, 1, 17), Strings.soundVolumeLabel);
        ChoiceInput soundVolumeChoice = factory.addChoice(soundGroup, factory.fillConstraints(2, 1, 0, 1, 0.0, 17, 2));
        factory.addLabel(soundGroup, factory.constraints(1, 2, 1, 1, 17), Strings.soundMuteLabel);
        ChoiceInput soundMuteChoice = factory.addChoice(soundGroup, factory.fillConstraints(2, 2, 0, 1, 0.0, 17, 2));
        factory.addLabel(soundGroup, factory.constraints(1, 3, 1, 1, 17), Strings.soundBalanceLabel);
        ChoiceInput soundBalanceChoice = factory.addChoice(soundGroup, factory.fillConstraints(2, 3, 0, 1, 0.0, 17, 2));

        // Local resources tab
        GridWeight localColumns[] = new GridWeight[1];
        // Uses the same three-row grid as the system tab, filled by the printer, scanner and smart
        // card groups.
        localColumns[0] = new GridWeight(1.0F, 0);
        GridWeight localRows[] = new GridWeight[3];
        localRows[0] = new GridWeight(1.0F, 0);
        localRows[1] = localRows[0];
        localRows[2] = localRows[0];
        Pane localTab = factory.addTab(tabs, Strings.localResources, factory.createGridLayout(localColumns, localRows), insets);
        GroupPlacer localPlacer = new GroupPlacer(0, 0, 209);
        Pane printerGroup = factory.addGroup(localTab, localPlacer, factory.createGridBag(), Strings.printer);
        localPlacer.advance();
        factory.addImage(printerGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/printer.png");
        factory.addCaption(printerGroup, factory.constraints(1, 0, 1, 1, 17), Strings.printerLabel);
        ChoiceInput printerChoice = factory.addChoice(printerGroup, factory.fillConstraints(2, 0, 0, 1, 0.0, 17, 2));
        // printerCheck and printerQueueCheck share printerModeGroup, so they form a radio pair;
        // neither gets a listener here.
        Object printerModeGroup = factory.createGroup();
        CheckBox printerCheck = factory.addRadioButton(printerGroup, factory.fillConstraints(2, 1, 0, 1, 0.0, 17, 2), Strings.printerText, printerModeGroup);
        CheckBox printerQueueCheck = factory.addRadioButton(printerGroup, factory.fillConstraints(2, 2, 0, 1, 0.0, 17, 2), Strings.printerQueueText, printerModeGroup);
        Pane scannerGroup = factory.addGroup(localTab, localPlacer, factory.createGridBag(), Strings.scanner);
        localPlacer.advance();
        factory.addImage(scannerGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/scanner.png");
        // Scanner and smart card are single check boxes without listeners.
        CheckBox scannerCheck = factory.addCheckBox(scannerGroup, factory.fillConstraints(1, 0, 0, 1, 0.0, 17, 0), Strings.scannerText);
        Pane smartCardGroup = factory.addGroup(localTab, localPlacer, factory.createGridBag(), Strings.smartCard);
        localPlacer.advance();
        factory.addImage(smartCardGroup, factory.insetConstraints(0, 0, 1, 2, 0.0, 0.0, 18, 0, iconInsets), "/hob/hltc/smartcard.png");
        CheckBox smartCardCheck = factory.addCheckBox(smartCardGroup, factory.fillConstraints(1, 0, 0, 1, 0.0, 17, 0), Strings.smartCardText);

        // Only these four controls send item events to this page.
        promptUserCheck.addItemListener(this);
        monitorCheck.addItemListener(this);
        customSizeCheck.addItemListener(this);
        screenRatioCheck.addItemListener(this);

        // rootPanel holds the tab pane, which showHelp asks for the selected tab.
        rootPanel = tabs;
        this.lockUserCheck = lockUserCheck;
        this.promptUserCheck = promptUserCheck;
        this.userNameField = userNameField;
        this.passwordField = passwordField;
        this.domainField = domainField;
        this.keyboardLayoutChoice = keyboardLayoutChoice;
        this.keyboardTypeChoice = keyboardTypeChoice;
        this.monitorCheck = monitorCheck;
        this.monitorChoice = monitorChoice;
        this.customSizeCheck = customSizeCheck;
        this.sessionWidthField = sessionWidthField;
        this.sessionHeightField = sessionHeightField;
        this.screenRatioCheck = screenRatioCheck;
        this.screenRatioXField = screenRatioXField;
        this.screenRatioYField = screenRatioYField;
        this.displayModeChoice = displayModeChoice;
        this.smartSizingCheck = smartSizingCheck;
        this.colorDepthChoice = colorDepthChoice;
        this.clipboardChoice = clipboardChoice;
        this.drivesChoice = drivesChoice;
        this.soundChoice = soundChoice;
        this.soundVolumeChoice = soundVolumeChoice;
        this.soundMuteChoice = soundMuteChoice;
        this.soundBalanceChoice = soundBalanceChoice;
        this.printerChoice = printerChoice;
        this.printerCheck = printerCheck;
        this.printerQueueCheck = printerQueueCheck;
        this.scannerCheck = scannerCheck;
        this.smartCardCheck = smartCardCheck;
        // loadSettings runs only after every field above has been assigned.
        loadSettings(session);
    }

    public final boolean canLeave(Session session, boolean check, int action, int from, int to)
    {
        // The session is stored for itemStateChanged before the base class makes the decision.
        this.session = session;
        return super.canLeave(session, check, action, from, to);
    }

    public final void itemStateChanged(ItemEvent event)
    {
        // Toggling prompt-user calls updateLogonFields with the stored session, and any of the
        // three display radio buttons triggers reset. Events from other sources do nothing.
        if (promptUserCheck.isSource(event))
            updateLogonFields(session);
        else
        if (monitorCheck.isSource(event) || customSizeCheck.isSource(event) || screenRatioCheck.isSource(event))
            reset();
    }

    public final void showHelp()
    {
        String page;
        // Tab indexes follow the creation order in buildLayout.
        switch (rootPanel.getSelectedTab())
        {
        case 0:
            page = "Content/PgStartOptLogon.html";
            break;

        case 1:
            page = "Content/PgStartOptDisplay.html";
            break;

        case 2:
            page = "Content/PgStartOptSysRes.html";
            break;

        case 3:
            page = "Content/PgStartOptLocRes.html";
            break;

        // Any other index opens no help page.
        default:
            return;
        }
        Strings.openHelp(page);
    }

    /**
     * Set by canLeave, so it is null until canLeave has run at least once.
     */
    private Session session;
}
