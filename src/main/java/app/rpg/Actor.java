/*
 * Tracks one unit's tile on an isometric grid and the pixel spot it is drawn at, moving in two
 * steps: planMove or setTarget stores a target tile, and commitMove copies it into the tile and
 * resets the target to -1. Pixel position is (tileX - tileY) * 16 across and (tileX + tileY) * 8
 * down, so tile (3, 1) draws at (32, 32) before the camera offset.
 */
package app.rpg;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
	int screenX = 0, screenY = 0;

	public int tileY;

	public int tileX;

	int targetY = -1, targetX = -1;

	World world;

	public Actor(World w, int x, int y)
	{
		world = w;
		tileX = x;
		tileY = y;
		screenX = tileX * 32 / 2 - tileY * 32 / 2;
		screenY = tileY * 16 / 2 + tileX * 16 / 2;
	}

	// Takes the row before the column, as the battle's calls pass them.
	public final void setTarget(int y, int x)
	{
		targetX = x;
		targetY = y;
		screenX = tileX * 32 / 2 - tileY * 32 / 2;
		screenY = tileY * 16 / 2 + tileX * 16 / 2;
	}

	public final void planMove(byte dir)
	{
		// A pending target blocks new plans until commitMove runs; a step past an edge keeps that
		// axis where it is.
		if (targetX == -1)
		{
			targetX = tileX + GameConfig.dirDx[dir];
			if (targetX < 0 || targetX == world.cols)
				targetX = tileX;

			targetY = tileY + GameConfig.dirDy[dir];
			if (targetY < 0 || targetY == world.rows)
				targetY = tileY;
		}
	}

	public final void commitMove()
	{
		if (targetX == -1 || targetY == -1)
			return;
		tileX = targetX;
		tileY = targetY;
		screenX = tileX * 32 / 2 - tileY * 32 / 2;
		screenY = tileY * 16 / 2 + tileX * 16 / 2;
		targetX = -1;
		targetY = -1;
	}

	public final void draw()
	{
		Graphics g = world.game.graphics;
		g.drawImage(world.actorImage, screenX - world.cameraX, screenY - world.cameraY,
				Graphics.TOP | Graphics.LEFT);
	}
}
