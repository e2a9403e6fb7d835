/*
 * Keeps a map cursor on a row and column, converts them to the same isometric pixel offsets as the
 * actors, and recenters the map view after every move; move keeps the cursor off the outer ring of
 * cells, between 1 and size minus 2.
 */
package app.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cursor
{
	byte row;

	byte column;

	int screenX;

	int screenY;

	Image image;

	MapScreen map;

	public Cursor(MapScreen m, byte x, byte y)
	{
		map = m;
		loadImage();
		column = x;
		row = y;
		screenX = column * 32 / 2 - row * 32 / 2;
		screenY = row * 16 / 2 + column * 16 / 2;
	}

	public final void draw()
	{
		Graphics g = map.game.graphics;
		g.drawImage(image, screenX - map.offsetX, screenY - map.offsetY, Graphics.TOP
				| Graphics.LEFT);
	}

	private void loadImage()
	{
		try
		{
			image = Image.createImage("/image/cursor.png");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Directions 0 and 1 change the row, and 2 and 3 the column; any other value moves nothing but
	 * still recenters the view.
	 */
	public final void move(byte direction)
	{
		switch (direction)
		{
		case 0:
			if (row > 1)
				row--;
			break;
		case 1:
			if (row < map.mapRenderer.rows - 2)
				row++;
			break;
		case 2:
			if (column > 1)
				column--;
			break;
		case 3:
			if (column < map.mapRenderer.cols - 2)
				column++;
			break;
		}
		updateScreenPos();
	}

	private void updateScreenPos()
	{
		screenX = column * 32 / 2 - row * 32 / 2;
		screenY = row * 16 / 2 + column * 16 / 2;
		map.centerView(screenX, screenY);
	}
}
