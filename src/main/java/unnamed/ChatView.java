/*
 * Loads chat texts into a cache keyed by id, wraps the chosen one to a box width and pages through
 * it. load(id) must run before show(id), because show takes the text from the cache. show fixes
 * the layout, advance moves one page on, and paint draws the box, an optional status strip above
 * it and the current page, with corner frames from sheet 59.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ChatView
{
	public Hashtable chatCache;
	public int currentId = -1;
	public Chat current;

	public String[] lines;
	public int textX;
	public int top;

	public int width;
	public int visibleLines;
	public int scrollOffset;

	public int textColor;
	public int lineCount;

	public ChatView()
	{
		ImageLoader.load( 59 );

		chatCache = new Hashtable();
		lines = null;
		current = null;
	}

	public final void dispose()
	{
		ImageLoader.unload( 59 );

		chatCache.clear();
		chatCache = null;

		lines = null;
		current = null;
	}

	/**
	 * Each chat resource holds one string; a read failure leaves no entry for that id.
	 */
	public final void load( int id )
	{
		DataInputStream dIn = StreamUtils.openResource( "/Chats/" + id );

		try
		{
			chatCache.put( new Integer( id ), new Chat( StreamUtils.readString( dIn ) ) );
		}
		catch ( Exception ignored )
		{
		}
		StreamUtils.closeQuietly( dIn );
	}

	public final void unload( int id )
	{
		chatCache.remove( new Integer( id ) );
	}

	public final Chat getChat( int id )
	{
		return (Chat) chatCache.get( new Integer( id ) );
	}

	public final void show( int id, int x, int top, int w, int lines, int color )
	{
		// Showing the chat already on screen only rewinds it to its first page and keeps the old
		// layout, even if the other arguments differ.
		if ( currentId == id )
		{
			this.scrollOffset = 0;
			return;
		}

		currentId = id;
		this.current = getChat( id );

		final Rect bounds = ImageLoader.getRect( 0x3b, 0 );

		textX = x + bounds.width;
		this.top = top;
		// The text area loses one corner-frame width on each side: with w at 176 and a frame 8
		// wide, lines wrap at 160 pixels and start 8 to the right of x.
		width = w - ( bounds.width << 1 );
		visibleLines = lines;
		textColor = color;

		scrollOffset = 0;
		this.lines = StreamUtils.wrapText( GameConfig.smallFont, current.text, width );
		lineCount = this.lines.length;
	}

	public final boolean advance()
	{
		// Pages by whole boxes: with 7 lines and 3 visible, the offset goes 3, 6, then 9, where it
		// returns true because the text is exhausted.
		scrollOffset += visibleLines;
		if ( scrollOffset >= lineCount ) return true;
		return false;
	}

	public final void paint( Graphics g )
	{
		g.setFont( GameConfig.smallFont );
		g.setClip( 0, 0, GameConfig.screenWidth, GameConfig.screenHeight );

		// The status strip is one font height tall and sits directly above the box, sized to its
		// text plus both corner widths.
		if ( GameScreen.statusText != null )
		{
			final Rect bounds = ImageLoader.getRect( 0x3b, 0 );

			final int width = GameConfig.smallFont.stringWidth( GameScreen.statusText )
			                  + ( bounds.width << 1 );

			g.setColor( 0x00000000 );
			g.fillRect( 0, top - GameConfig.fontHeight, width, GameConfig.fontHeight );
			g.setColor( 0x00ffff00 );
			g.drawRect( 0, top - GameConfig.fontHeight, width, GameConfig.fontHeight );

			ImageLoader.drawFrame( g, 0x3b, 0, 0, top - GameConfig.fontHeight, 0 );
			ImageLoader.drawFrame( g, 0x3b, 1, width,
					top - GameConfig.fontHeight, Graphics.TOP | Graphics.RIGHT );
			ImageLoader.drawFrame( g, 0x3b, 2, 0, top, Graphics.BOTTOM | Graphics.LEFT );
			ImageLoader.drawFrame( g, 0x3b, 3, width, top, Graphics.BOTTOM | Graphics.RIGHT );

			g.setClip( 0, 0, GameConfig.screenWidth, GameConfig.screenHeight );
			g.setColor( 0x00ffff00 );
			g.drawString( GameScreen.statusText, this.textX, top - GameConfig.fontHeight, Graphics.TOP | Graphics.LEFT );

		}

		g.setColor( 0x00000000 );
		g.fillRect( 0, top, GameConfig.screenWidth, visibleLines * GameConfig.fontHeight );
		g.setColor( 0x00ffff00 );
		g.drawRect( 0, top, GameConfig.screenWidth, visibleLines * GameConfig.fontHeight );

		ImageLoader.drawFrame( g, 0x3b, 0, 0, top, 0 );
		ImageLoader.drawFrame( g, 0x3b, 1, GameConfig.screenWidth, top, Graphics.TOP | Graphics.RIGHT );
		ImageLoader.drawFrame( g, 0x3b, 2, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT );
		ImageLoader.drawFrame( g, 0x3b, 3, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT );

		g.setClip( 0, 0, GameConfig.screenWidth, GameConfig.screenHeight );
		g.setColor( textColor );

		int y = this.top;

		// Rows past the last wrapped line stay blank, so a short final page still fills the box
		// height.
		for ( int i = 0; i < visibleLines; i++ )
		{
			if ( i + scrollOffset < lineCount )
			{
				g.drawString( lines[i + scrollOffset], textX, y, Graphics.TOP | Graphics.LEFT );
			}

			y += GameConfig.fontHeight;
		}
	}
}
