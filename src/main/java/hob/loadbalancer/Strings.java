package hob.loadbalancer;

/**
** The texts that the program shows.
**/

final class Strings
{
	static final String lbRejectedText = "The load balancing gateway rejected the connection.";
	static final String lbErrorText = "Load balancing failed with error code ";

	static String get(String text)
	{
		return text;
	}
}
