/*
 * Moves and draws the player's figure on the isometric map. setTile snaps it to a tile, setTarget
 * names the tile to walk to, and each applyMove call slides the screen position toward that tile,
 * then takes it as the current tile. draw advances the walk frame and picks an image from
 * frameTable by moving and facing. moves holds the points left, seeded from saveData and refilled
 * by endTurn.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;

public final class Hero {
	/**
	 * Indexed [moving][facing][step]; each value is an index into the four heroImages, 0 and 1
	 * seen from behind, 2 and 3 from the front. Group 0 rows have 8 steps and group 1 rows have 16.
	 */
	public static final byte[][][] frameTable = {
			{ { 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 2, 2, 2, 2, 2, 2, 2 },
					{ 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 2, 2, 2, 2, 2, 2, 2 } },
			{
					{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1 },
					{ 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 },
					{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1 },

					{ 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 },

			}, };

	byte tileX;

	byte tileY;

	byte targetX;

	byte targetY;

	byte facing; // 朝向，0、1 直接绘制，2、3 由绘制器绘制

	MapScreen screen;

	byte frame;

	public Hero(MapScreen mapScreen) {
		this.screen = mapScreen;
		// The moves left survive in saveData.movePoints while the map screen is rebuilt.
		moves = screen.game.saveData.movePoints;
	}

	private void updateDirection() {

		// Horizontal differences win over vertical ones. On reaching the target nothing matches,
		// and the facing is kept.
		if (targetX < tileX) {
			facing = 2;
		} else if (targetX > tileX) {
			facing = 3;
		} else if (targetY < tileY) {
			facing = 0;
		} else if (targetY > tileY) {
			facing = 1;
		}
	}

	byte moving;

	int screenX;

	int screenY;

	public final void setTile(byte x, byte y) {
		// Snapping also stops the walk animation and turns the figure to facing 1.
		moving = 0;
		facing = 1;
		tileX = x;
		tileY = y;
		targetX = tileX;
		targetY = tileY;
		// 斜视角格子坐标换算为屏幕坐标
		screenX = tileX * 32 / 2 - tileY * 32
				/ 2;
		// Example: tile (3, 1) gives screenX 48 - 16 = 32 and screenY 8 + 24 = 32.
		screenY = tileY * 16 / 2 + tileX * 16
				/ 2;
	}

	/**
	 * Moves 4 pixels in x and 2 in y per call, matching the 2:1 tile shape. Tile offsets are
	 * multiples of 16 and 8, so the position lands exactly on targetX/targetY. tileX/tileY are then
	 * set to it, and the facing stays unchanged.
	 */
	public final void applyMove() {
		if (screenX > targetX * 32 / 2 - targetY * 32
				/ 2) {
			screenX = screenX - 4;
		} else if (screenX < targetX * 32 / 2 - targetY * 32
				/ 2) {
			screenX = screenX + 4;
		}
		if (screenY > targetY * 16 / 2 + targetX * 16
				/ 2) {
			screenY = screenY - 2;
		} else if (screenY < targetY * 16 / 2 + targetX * 16
				/ 2) {
			screenY = screenY + 2;
		}
		if (screenX == targetX * 32 / 2 - targetY * 32
				/ 2) {
			tileX = targetX;
		}
		if (screenY == targetY * 16 / 2 + targetX * 16
				/ 2) {
			tileY = targetY;
		}
		updateDirection();
	}

	/**
	 * The frame test also resets a frame that is already past the row's end. For example, frame 12
	 * left over from a 16-step row restarts at 0 when moving goes back to 0. Both branches draw at
	 * the point 16 pixels right of and 12 below the tile's screen position, less the scroll.
	 */
	public final void draw() {
		// 换帧
		frame = (byte) ((frame < frameTable[moving][facing].length - 1) ? (frame + 1)
				: 0);

		if (facing == 0 || facing == 1) {
			screen.game.graphics
					.drawImage(
							screen.heroImages[frameTable[moving][facing][frame]],
							screenX + 16 - screen.scrollX, screenY + 8
									- screen.scrollY + 4,
							Graphics.HCENTER | Graphics.BOTTOM);
		} else if (facing == 2 || facing == 3) {
			// Facings 2 and 3 go through SpriteDrawer with argument 2 instead of a plain
			// drawImage.
			new SpriteDrawer(screen.game.graphics).drawSprite(
					screen.heroImages[frameTable[moving][facing][frame]],
					screenX + 16 - screen.scrollX, screenY + 8 - screen.scrollY + 4,
					2);
		}
	}

	/**
	 * Only stores the tile; applyMove does the walking and updateDirection the turning.
	 */
	public final void setTarget(byte mx, byte my) {
		targetX = mx;
		targetY = my;
	}

	int moves;

	/**
	 * A new week gives back the full moves, saveData.maxMovePoints, seeded per map from
	 * GameData.sizeTable.
	 */
	public final void endTurn() {
		moves = screen.game.saveData.maxMovePoints;
	}

}
