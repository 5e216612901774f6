package hob.loadbalancer;

/**
** The events of a load balancing run, delivered on the AWT event thread.
**/

interface Callback
{
	void onMessage(String title, String text);

	void onError(String text, Throwable e);

	void onServer(Server server);

	void onApplication(ScoredServer application);

	/**
	 * WizardControl finishes the wizard only when state is 1; other states leave it open.
	 */
	void onFinished(LoadBalancer loadBalancer, int state);
}
