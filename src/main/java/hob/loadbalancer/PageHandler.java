package hob.loadbalancer;

import hob.awt.Pane;

/**
** One page of the wizard. Actions: 0 validity check, 1 Next, 2 Back, 3 jump to a page, 4 Connect.
**/

interface PageHandler
{
	/**
	 * Called once per page, when WizardControl is built and before any page is shown.
	 */
	void buildLayout(Pane parent, Object owner, Session session);

	/* Whether the page takes part in the move; check true only asks, with no side effects. */
	boolean canLeave(Session session, boolean check, int action, int from, int to);

	/**
	 * Called after the page is shown and its buttons are set, so the page may change them.
	 */
	void start(WizardControl wizard, ScreenContext context);

	/* 0 leaves the page, 1 stays. */
	int onNext(Session session, int action);

	/**
	 * Same rule as onNext: 0 moves back, 1 stays.
	 */
	int onBack(Session session, int action);

	void showHelp();
}
