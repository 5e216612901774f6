package hob.awt;

/**
** The weight and the minimum size of one column or row of a grid layout.
**/

public final class GridWeight
{
	/**
	 * weight shares out extra space; minimum is in pixels.
	 */
	final float weight;
	final int minimum;

	public GridWeight(float weight, int minimum)
	{
		this.weight = weight;
		this.minimum = minimum;
	}
}
