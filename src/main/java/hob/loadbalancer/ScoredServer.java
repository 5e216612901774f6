package hob.loadbalancer;

/**
** A published application as one server reports it.
**/

final class ScoredServer
{
	/**
	 * Set by Server.addApplication to the server whose list holds this entry.
	 */
	Server server;
	String name;
	String description;
	String path;
	int capacity;
	int disconnectedSessions;
}
