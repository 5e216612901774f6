/*
 * Loads the properties file named by the first argument into a Session. Then, on the AWT event
 * thread, it builds the window and a wizard over the start options, load balancing wait and select
 * pages. The wizard's end action starts the remote session with that same Session.
 */
package hob.loadbalancer;

import hob.awt.AppFrame;

import java.awt.EventQueue;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
** Starts the connection wizard with the session loaded from the properties file named by the
** first argument.
**/

public final class ConnectionWizard
{
	public static void main(String[] args) throws IOException
	{
		Properties settings = new Properties();
		try(FileInputStream input = new FileInputStream(args[0]))
		{
			settings.load(input);
		}
		Session session = new Session(settings);
		EventQueue.invokeLater(() ->
		{
			AppFrame frame = new AppFrame("Connection wizard");
			WizardControl wizard = new WizardControl(frame, session, new PageHandler[] {
				new StartOptionsPage(), new LoadBalanceWaitPage(), new LoadBalanceSelectPage() },
				() -> RemoteSession.start(session));
			frame.setSize(640, 560);
			frame.setVisible(true);
			wizard.start();
		});
	}
}
