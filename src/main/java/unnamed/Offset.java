/*
 * Mutable x, y pair; the of factory builds one from coordinates.
 */
package unnamed;

public final class Offset
{
	public int x, y;

	public Offset()
	{
		x = y = 0;
	}

	private Offset( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public static final Offset of( int x, int y )
	{
		return new Offset( x, y );
	}
}
