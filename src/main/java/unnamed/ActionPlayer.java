/*
 * Plays keyframed sprite animations read from "/Actions/<id>": sequences of (frame, duration)
 * keyframes, each tagged with a trigger byte, plus a table of Frame records holding the sprite
 * groups to paint. Two independent cursors, main and alt, share these tables. play or playAlt
 * chooses a sequence by trigger, and draw or drawAlt paints the current frame and then advances it
 * by wall-clock time.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ActionPlayer
{
	private int sequenceCount;
	private String[] names;
	private byte[] triggers;
	private Keyframes[] sequences;

	private int actionCount;
	private Frame[] actions;

	private int frameIndex = 0;
	private int sequenceIndex = 0;
	private long frameStart = System.currentTimeMillis();
	private long frameDelay = 0;
	private long now = 0;

	/**
	 * When true the sequence wraps to frame 0 after its last frame; when false it holds the last
	 * frame and sets frameDone.
	 */
	public boolean reverse = false;
	public boolean frameDone = false;

	private int altFrameIndex;
	private int altSequenceIndex;
	private long altFrameStart = System.currentTimeMillis();
	private long altFrameDelay;
	private long altNow = 0;

	public boolean altReverse = false;
	public boolean altDone = false;

	public ActionPlayer( int id )
	{
		final DataInputStream dIn = StreamUtils.openResource( "/Actions/" + id );
		load( dIn );
		StreamUtils.closeQuietly( dIn );
	}

	public final void dispose()
	{
		names = null;
		triggers = null;
		sequences = null;

		for ( int i = 0; i < actionCount; i++ )
		{
			actions[i].release();
			actions[i] = null;
		}

		actions = null;
	}

	/**
	 * Out-of-range frames are ignored; clearing frameDone lets a finished one-shot sequence run
	 * again from the chosen frame.
	 */
	public final void setFrame( int frame )
	{
		if ( frame < 0 || frame >= this.sequences[sequenceIndex].length ) return;

		this.frameIndex = frame;
		frameDone = false;
		frameStart = System.currentTimeMillis();
		frameDelay = this.sequences[sequenceIndex].durationOf( this.frameIndex );
	}

	private void setSequence( int sequence, boolean reverse )
	{
		if ( sequence < 0 || sequence > sequenceCount ) return;

		// Requesting the sequence and loop flag already playing changes nothing, so repeated play
		// calls with one trigger don't restart from frame 0.
		if ( sequenceIndex == sequence && this.reverse == reverse ) return;

		sequenceIndex = sequence;
		frameIndex = 0;
		frameStart = System.currentTimeMillis();
		this.reverse = reverse;
		frameDelay = this.sequences[sequenceIndex].durationOf( frameIndex );
		frameDone = false;
	}

	private void setAltSequence( int sequence, boolean reverse )
	{
		if ( sequence < 0 || sequence > sequenceCount ) return;

		if ( altSequenceIndex == sequence && altReverse == reverse ) return;

		altSequenceIndex = sequence;
		altFrameIndex = 0;
		altFrameStart = System.currentTimeMillis();
		this.altReverse = reverse;
		altFrameDelay = this.sequences[altSequenceIndex].durationOf( altFrameIndex );
		altDone = false;
	}

	private void playSequence( int index )
	{
		setSequence( index, isTimed( index ) );
	}

	private void playAltSequence( int index )
	{
		setAltSequence( index, isTimed( index ) );
	}

	/**
	 * Uses the first sequence in file order whose trigger matches; with no match playback
	 * continues unchanged.
	 */
	public final void play( byte trigger )
	{
		for ( int i = 0; i < sequenceCount; i++ )
		{
			if ( triggers[i] == trigger )
			{
				playSequence( i );
				return;
			}
		}
	}

	public final void playAlt( byte trigger )
	{
		for ( int i = 0; i < sequenceCount; i++ )
		{
			if ( triggers[i] == trigger )
			{
				playAltSequence( i );
				return;
			}
		}
	}

	/**
	 * Triggers 1 to 8 make the chosen sequence loop; any other trigger plays it once and holds its
	 * last frame.
	 */
	private boolean isTimed( int index )
	{
		switch ( triggers[index] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				return true;

			default:
				return false;
		}
	}

	private void advanceMain()
	{
		if ( frameDone ) return;

		now = System.currentTimeMillis();
		// Steps at most one frame per call and restarts the timer at now, so time lost between
		// calls is not caught up. Example: a 3-frame one-shot sequence on frame 2 steps to 3, is
		// pulled back to 2 and marked done.
		if ( now - frameStart < frameDelay ) return;

		frameStart = now;
		frameIndex++;

		if ( frameIndex >= this.sequences[sequenceIndex].length )
		{
			if ( reverse )
			{
				frameIndex = 0;
				frameDone = false;
			}
			else
			{
				frameIndex--;
				frameDone = true;
			}
		}

		frameDelay = this.sequences[sequenceIndex].durationOf( frameIndex );
	}

	private void advanceAlt()
	{
		if ( altDone ) return;

		altNow = System.currentTimeMillis();
		if ( altNow - altFrameStart < altFrameDelay ) return;

		altFrameStart = altNow;
		altFrameIndex++;

		if ( altFrameIndex >= this.sequences[altSequenceIndex].length )
		{
			if ( altReverse )
			{
				altFrameIndex = 0;
				altDone = false;
			}
			else
			{
				altFrameIndex--;
				altDone = true;
			}
		}

		altFrameDelay = this.sequences[altSequenceIndex].durationOf( altFrameIndex );
	}

	public final Rect spriteAt( int dx, int dy )
	{
		// Keyframes store indices into actions, not positions within the sequence.
		final int frame = this.sequences[sequenceIndex].frameOf( frameIndex );
		final Rect r = Rect.copyOf( this.actions[frame].bounds );

		r.x = dx + r.x;
		r.y = dy + r.y;
		return r;
	}

	public final void draw( Graphics g, int x, int y )
	{
		final int frame = this.sequences[sequenceIndex].frameOf( frameIndex );
		final SpriteGroup group = this.actions[frame].spriteGroup;
		group.paint( g, x, y );

		// Painting comes before advancing, so a frame change appears on the next draw call.
		advanceMain();
	}

	public final void drawAlt( Graphics g, int x, int y )
	{
		final int frame = this.sequences[altSequenceIndex].frameOf( altFrameIndex );
		final SpriteGroup group = this.actions[frame].spriteGroup;
		group.paint( g, x, y );

		advanceAlt();
	}

	/**
	 * Returns the sprite group's stored bounds unshifted, whereas spriteAt uses the Frame's bounds
	 * moved to a draw position.
	 */
	public final Rect currentBounds()
	{
		final int frame = this.sequences[sequenceIndex].frameOf( frameIndex );
		final SpriteGroup group = this.actions[frame].spriteGroup;
		return group.bounds;
	}

	public final Rect altBounds()
	{
		final int frame = this.sequences[altSequenceIndex].frameOf( altFrameIndex );
		final SpriteGroup group = this.actions[frame].spriteGroup;
		return group.bounds;
	}

	private void load( DataInputStream dIn )
	{
		if ( dIn == null ) return;

		// Reads four ignored bytes, a short sequence count, then per sequence a name string, a
		// trigger byte, a short keyframe count and its (frame, duration) short pairs; then four
		// ignored bytes, a short action count and that many Frame records. Failures are swallowed,
		// leaving the tables partly filled.
		try
		{
			// section header, ignored
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();

			this.sequenceCount = dIn.readShort();
			names = new String[this.sequenceCount];
			triggers = new byte[this.sequenceCount];
			sequences = new Keyframes[this.sequenceCount];

			for ( int i = 0; i < this.sequenceCount; i++ )
			{
				names[i] = StreamUtils.readString( dIn );
				triggers[i] = dIn.readByte();

				final short length = dIn.readShort();
				sequences[i] = new Keyframes( length );

				for ( int j = 0; j < length; j++ )
				{
					sequences[i].frames[j] = dIn.readShort();
					sequences[i].durations[j] = dIn.readShort();
				}
			}

			// section header, ignored
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();

			actionCount = dIn.readShort();
			actions = new Frame[actionCount];

			for ( int i = 0; i < actionCount; i++ )
			{
				this.actions[i] = new Frame( dIn );
			}
		}
		catch ( Exception ignored )
		{
		}
	}
}
