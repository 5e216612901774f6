package hob.loadbalancer;

import hob.awt.AppFrame;
import hob.awt.Pane;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
** Drives the pages in the window: a page is shown when its canLeave takes the move, and past the
** last page the wizard ends. When Connect skipped the load balancing pages (_skiplb) and the
** connection needs the WSP gateway, the wizard asks the gateway for IPADDRESS:IPPORT first and
** ends on its redirect.
**/

final class WizardControl implements ActionListener, Callback
{
	private final AppFrame frame;
	private final Session session;
	private final PageHandler[] pages;
	private final Runnable end;
	private final ScreenContext context;
	private final Panel cards = new Panel(new CardLayout());
	private final Button back = new Button("< Back");
	private final Button next = new Button("Next >");
	private final Button connect = new Button("Connect");
	private final Button help = new Button("Help");
	private final Button cancel = new Button("Cancel");
	/**
	 * -1 before start, so the first find begins at page 0.
	 */
	private int current = -1;

	WizardControl(AppFrame frame, Session session, PageHandler[] pages, Runnable end)
	{
		this.frame = frame;
		this.session = session;
		this.pages = pages;
		this.end = end;
		context = new ScreenContext(frame);
		// Each page gets its own card, named by its index, which move uses to show it.
		for(int i = 0; i < pages.length; i++)
		{
			Pane pane = new Pane(frame.getComponentFactory(), new BorderLayout(), null, new Insets(10, 10, 0, 10));
			pages[i].buildLayout(pane, frame, session);
			cards.add(pane, String.valueOf(i));
		}
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		for(Button button : new Button[] { back, next, connect, help, cancel })
		{
			button.addActionListener(this);
			buttons.add(button);
		}
		frame.add(cards, BorderLayout.CENTER);
		frame.add(buttons, BorderLayout.SOUTH);
		// Closing the window counts as Cancel, which exits the program.
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				actionPerformed(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	/* Shows the first page that takes a Next move. */
	void start()
	{
		// A Next move from before the first page.
		move(1, 1);
	}

	/* The nearest page after (step 1) or before (step -1) the current one that takes the move, or -1. */
	private int find(int action, int step, boolean check)
	{
		// Pages that decline are skipped, so a page can stay out of a session's run.
		for(int i = current + step; i >= 0 && i < pages.length; i += step)
		{
			// check is false when moving, so the page that takes the move may act on it.
			if(pages[i].canLeave(session, check, action, current, i))
				return i;
		}
		return -1;
	}

	private void move(int action, int step)
	{
		int target = find(action, step, false);
		if(target >= 0)
		{
			// Set before the page's canLeave and start, since start may press a button through
			// setButton and actionPerformed reads pages[current].
			current = target;
			((CardLayout)cards.getLayout()).show(cards, String.valueOf(target));
			// Action 0 asks the page whether it is complete, which turns Next and Connect on or
			// off.
			setButton(pages[target].canLeave(session, true, 0, target, target) ? 1 : 0);
			updateButtons();
			// Runs last, after the buttons are set, so the page can change them.
			pages[target].start(this, context);
		}
		else if(step > 0 && action == 4 && session.isSet("_skiplb") && ConnectionCheck.isConnectionRequired(session))
			session.getLoadBalancer().startFrom(session.getString("IPADDRESS", ""), session.getInt("IPPORT", 3389), session, this);
		else if(step > 0)
			finish();
	}

	private void finish()
	{
		frame.dispose();
		// Runs after the window is gone; it may end the program.
		end.run();
	}

	public void onFinished(LoadBalancer loadBalancer, int state)
	{
		if(state == 1)
			finish();
	}

	public void onError(String text, Throwable e)
	{
		// The throwable is not shown, only the text under the wait title.
		onMessage(Strings.waitTitle, text);
	}

	public void onMessage(String title, String text)
	{
		frame.getComponentFactory().createMessageBox(frame, title, text, new String[] { Strings.ok }).showModal();
	}

	public void onServer(Server server)
	{
	}

	public void onApplication(ScoredServer application)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Needs start to have shown a page; current is -1 before that.
		PageHandler page = pages[current];
		// A page returns 1 from onNext to keep the wizard on it.
		if(source == next && page.onNext(session, 1) == 0)
			move(1, 1);
		else if(source == connect && page.onNext(session, 4) == 0)
			move(4, 1);
		else if(source == back && page.onBack(session, 2) == 0)
			move(2, -1);
		else if(source == help)
			page.showHelp();
		else if(source == cancel)
		{
			// Cancel ends the whole program, not only the window.
			frame.dispose();
			System.exit(0);
		}
	}

	/*
	** 0 Next and Connect off, 1 Next and Connect on, 2 presses Next, 3 presses Connect,
	** 6 Back off, 9 default cursor, 10 wait cursor.
	*/
	void setButton(int code)
	{
		switch(code)
		{
		case 0:
		case 1:
			next.setEnabled(code == 1);
			connect.setEnabled(code == 1);
			break;
		// Codes 2 and 3 go through actionPerformed, so the page's onNext still decides.
		case 2:
			actionPerformed(new ActionEvent(next, ActionEvent.ACTION_PERFORMED, null));
			break;
		case 3:
			actionPerformed(new ActionEvent(connect, ActionEvent.ACTION_PERFORMED, null));
			break;
		case 6:
			back.setEnabled(false);
			break;
		case 9:
		case 10:
			frame.setCursor(Cursor.getPredefinedCursor((code == 10) ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
			break;
		// Other codes are ignored.
		default:
			break;
		}
	}

	/* Back is on when an earlier page takes the move. */
	void updateButtons()
	{
		// check true: pages only answer here, with no side effects.
		back.setEnabled(find(2, -1, true) >= 0);
	}
}
