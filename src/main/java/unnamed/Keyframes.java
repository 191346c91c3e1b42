/*
 * Holds one animation sequence as parallel arrays of frame indices and durations, with conversion
 * of durations to milliseconds.
 */
package unnamed;

public final class Keyframes
{
	public short[] frames;
	public short[] durations;
	public int length;

	public Keyframes( int length )
	{
		this.length = length;
		frames = new short[length];
		durations = new short[length];
	}

	// durations are stored in units of 80 ms
	public final long durationOf( int index )
	{
		return ( durations[index] << 2 ) * 20;
	}

	public final int frameOf( int index )
	{
		return frames[index];
	}
}
