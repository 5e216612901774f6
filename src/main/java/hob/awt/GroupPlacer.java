package hob.awt;

/**
** Puts groups into successive rows of a grid, each at least width pixels wide.
**/

public final class GroupPlacer
{
	final int x;
	int y;
	final int width;

	public GroupPlacer(int x, int y, int width)
	{
		this.x = x;
		this.y = y;
		this.width = width;
	}

	public void advance()
	{
		// Call after each group so the next one goes one row lower.
		y++;
	}
}
