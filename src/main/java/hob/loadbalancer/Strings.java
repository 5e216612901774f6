/*
 * Holds the fixed English texts the pages show and the entries of the start options page's
 * choices. get hands each text back unchanged. openHelp reads a help page from the class path,
 * strips its HTML tags and shows the plain text in a separate read-only window that disposes
 * itself when closed.
 */
package hob.loadbalancer;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
** The texts that the program shows, and its help pages.
**/

final class Strings
{
	static final String lbRejectedText = "The load balancing gateway rejected the connection.";
	/**
	 * Ends in a space so that an error code can be appended directly, giving for example
	 * "...failed with error code 5".
	 */
	static final String lbErrorText = "Load balancing failed with error code ";

	static final String ok = "OK";
	static final String waitTitle = "Load balancing";
	static final String waitMessage = "Looking for the least loaded server...";
	static final String selectServerTitle = "Select a server";
	/**
	 * Names, in order, the columns of each line in the server list.
	 */
	static final String selectServerLabel = "Servers found (application | server | address | load):";
	static final String serversFound = "Select a server and press Next.";
	static final String applicationServersFound = "Select an application server and press Next.";
	static final String noServer = "No server was found.";
	static final String noApplicationServer = "No server publishes the application.";
	static final String connectFailed = "The connect request could not be sent.";

	static final String logon = "Logon";
	static final String lockUserText = "Lock the user ID";
	static final String promptUserText = "Prompt for the user ID at logon";
	static final String userIdLabel = "User ID:";
	static final String passwordLabel = "Password:";
	static final String domainLabel = "Domain:";
	static final String keyboard = "Keyboard";
	static final String keyboardLayoutLabel = "Keyboard layout:";
	static final String keyboardTypeLabel = "Keyboard type:";
	static final String display = "Display";
	static final String monitorText = "Monitor";
	static final String customSizeText = "Custom size";
	static final String screenRatioText = "Percent of the screen";
	static final String widthLabel = "Width:";
	static final String heightLabel = "Height:";
	static final String displayModeLabel = "Display mode:";
	static final String displayOptionText = "Scale the session to the window";
	static final String colors = "Colors";
	static final String colorDepthLabel = "Color depth:";
	static final String systemResources = "System resources";
	static final String clipboard = "Clipboard";
	static final String clipboardText = "Clipboard";
	static final String drives = "Drives";
	static final String drivesLabel = "Local drives:";
	static final String sound = "Sound";
	static final String soundOutputLabel = "Sound output:";
	static final String soundVolumeLabel = "Volume:";
	static final String soundMuteLabel = "Mute:";
	static final String soundBalanceLabel = "Balance:";
	static final String localResources = "Local resources";
	static final String printer = "Printer";
	static final String printerLabel = "Printers:";
	static final String printerText = "Print on the local printer";
	static final String printerQueueText = "Print through the print queue";
	static final String scanner = "Scanner";
	static final String scannerText = "Use the local scanner";
	static final String smartCard = "Smart card";
	static final String smartCardText = "Use the local smart card reader";

	/* The entries of the start options page's choices, in BasePage's order. */
	static final String[][] choiceEntries = {
		{ "German", "English (US)", "English (UK)", "French" },
		{ "PC 102 keys", "PC 105 keys", "Notebook" },
		{ "Primary monitor", "All monitors" },
		{ "Window", "Full screen" },
		{ "256 colors", "16 bit", "24 bit", "32 bit" },
		{ "Off", "Text", "Text and images" },
		{ "None", "Removable drives", "All drives" },
		{ "On this computer", "On the remote computer", "Off" },
		{ "Low", "Medium", "High" },
		{ "Off", "On" },
		{ "Left", "Center", "Right" },
		{ "Default printer", "All printers", "None" } };

	/**
	 * Returns its argument unchanged, so a caller that passes a text through get receives the same
	 * constant.
	 */
	static String get(String text)
	{
		return text;
	}

	/* Shows the help page, a resource such as Content/PgStartOptLogon.html, as text in a window. */
	static void openHelp(String page)
	{
		// Holds either the page's text or the exception's text, so the window opens in both cases.
		String text;
		// The leading slash makes the name absolute on the class path rather than relative to this
		// package. The try block closes the stream after reading.
		try(InputStream input = Strings.class.getResourceAsStream("/" + page))
		{
			// Decodes the bytes as UTF-8 and removes every span from a < to the next >, while
			// entities such as &amp; stay as they are. For example, "<p>Log on</p>" becomes "Log
			// on".
			text = new String(input.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
		}
		catch(IOException e)
		{
			text = e.toString();
		}
		Frame window = new Frame(page);
		// The 12 rows by 60 columns set the preferred size that pack uses.
		TextArea area = new TextArea(text, 12, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
		area.setEditable(false);
		window.add(area);
		// An AWT Frame ignores its close box unless a listener acts on it. dispose closes only
		// this help window and leaves the program running.
		window.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				window.dispose();
			}
		});
		window.pack();
		window.setVisible(true);
	}
}
