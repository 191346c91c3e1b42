/*
 * Drives a menu panel that slides up from the bottom edge. While sliding, paint moves it by speed
 * on each call; it then draws the panel frame and the selected item from the field menu sheet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlideMenu
{
	public Rect sprite;
	public int originX, posY;
	// 0 = hidden, 1 = sliding in, 2 = shown, 3 = sliding out
	public int state;

	public int hiddenY;
	public int speed = 4;
	public int count = 5;
	public int selected;

	public SlideMenu()
	{
		ImageLoader.load( GameConfig.fieldMenuSheet );
		sprite = ImageLoader.getRect( GameConfig.fieldMenuSheet, 5 );
		this.originX = 0;
		this.posY = GameConfig.screenHeight;
		state = 0;
		// The panel rests here when fully shown: with a 208-pixel screen and a 40-pixel sprite
		// this is 168, reached after 10 paints at speed 4.
		hiddenY = GameConfig.screenHeight - sprite.height;
		selected = 0;
	}

	public final void dispose()
	{
		sprite = null;
		ImageLoader.unload( GameConfig.fieldMenuSheet );
		sprite = null;
	}

	public final void setState( byte state )
	{
		this.state = state;
		switch ( state )
		{
			case 0:
			case 1:
				this.posY = GameConfig.screenHeight;
				break;

			// State 3 leaves posY alone, so sliding out starts from wherever the panel is.
			case 2:
				this.posY = hiddenY;
		}
	}

	public final void moveSelection( boolean up )
	{
		// Selection only moves while the panel is fully shown, and it wraps: up from 0 lands on
		// count - 1.
		if ( this.state != 2 ) return;

		if ( up )
		{
			selected--;
			if ( selected < 0 ) selected = count - 1;
		}
		else
		{
			selected++;
			if ( selected >= count ) selected = 0;
		}
	}

	public final void paint( Graphics g )
	{
		switch ( state )
		{
			case 0: return;

			case 1:
				posY -= speed;
				if ( posY <= hiddenY ) setState( (byte) 2 );
				break;

			case 3:
				posY += speed;
				if ( posY >= GameConfig.screenHeight )
				{
					setState( (byte) 0 );
					return;
				}
				break;
		}

		ImageLoader.drawFrame( g, GameConfig.fieldMenuSheet, 5, originX, posY, 0 );

		Offset o = ImageLoader.getOffset( GameConfig.fieldMenuSheet, selected );
		ImageLoader.drawFrame( g, GameConfig.fieldMenuSheet, selected, o.x, posY + o.y, 0 );
	}
}
