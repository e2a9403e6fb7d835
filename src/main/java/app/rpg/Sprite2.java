package app.rpg;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
	/**
	 * Indexed [animGroup][direction][step]; each value is an index into heroImages. Group 0 rows
	 * have 8 steps and group 1 rows have 16.
	 */
	public static final byte[][][] frameTable = {
			{ { 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 3, 3, 3, 3, 3 },
					{ 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 3, 3, 3, 3, 3 } },
			{
					{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2 },
					{ 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 5, 5, 5, 5 },
					{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2 },

					{ 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 5, 5, 5, 5 },

			}, };

	byte targetX;

	byte targetY;

	byte curX;

	byte curY;

	byte direction; // 朝向，0、1 直接绘制，2、3 由绘制器绘制

	MapScreen app;

	byte frame;

	public Sprite2(MapScreen mapScreen) {
		this.app = mapScreen;
		loadSpeed();
	}

	private void updateDirection() {

		if (curX < targetX) {
			direction = 2;
		} else if (curX > targetX) {
			direction = 3;
		} else if (curY < targetY) {
			direction = 0;
		} else if (curY > targetY) {
			direction = 1;
		}
	}

	byte animGroup;

	int screenX;

	int screenY;

	public final void placeAt(byte x, byte y) {
		animGroup = 0;
		direction = 1;
		targetX = x;
		targetY = y;
		curX = targetX;
		curY = targetY;
		// 斜视角格子坐标换算为屏幕坐标
		screenX = targetX * 32 / 2 - targetY * 32
				/ 2;
		screenY = targetY * 16 / 2 + targetX * 16
				/ 2;
	}

	/**
	 * Moves 4 pixels in x and 2 in y per call, matching the 2:1 tile shape. Tile offsets are
	 * multiples of 16 and 8, so the position lands exactly on curX/curY. targetX/targetY are then
	 * set to it, and the direction stays unchanged.
	 */
	public final void moveTowardTarget() {
		if (screenX > curX * 32 / 2 - curY * 32
				/ 2) {
			screenX = screenX - 4;
		} else if (screenX < curX * 32 / 2 - curY * 32
				/ 2) {
			screenX = screenX + 4;
		}
		if (screenY > curY * 16 / 2 + curX * 16
				/ 2) {
			screenY = screenY - 2;
		} else if (screenY < curY * 16 / 2 + curX * 16
				/ 2) {
			screenY = screenY + 2;
		}
		if (screenX == curX * 32 / 2 - curY * 32
				/ 2) {
			targetX = curX;
		}
		if (screenY == curY * 16 / 2 + curX * 16
				/ 2) {
			targetY = curY;
		}
		updateDirection();
	}

	public final void animate() {
		// 换帧
		frame = (byte) ((frame < frameTable[animGroup][direction].length - 1) ? (frame + 1)
				: 0);

		if (direction == 0 || direction == 1) {
			app.game.graphics
					.drawImage(
							app.heroImages[frameTable[animGroup][direction][frame]],
							screenX + 16 - app.offsetX, screenY + 8
									- app.offsetY + 4,
							Graphics.HCENTER | Graphics.BOTTOM);
		} else if (direction == 2 || direction == 3) {
			SpriteDrawer sprite;
			(sprite = RenderHelper.getDrawer(app.game.graphics)).drawSprite(
					app.heroImages[frameTable[animGroup][direction][frame]],
					screenX + 16 - app.offsetX, screenY + 8 - app.offsetY + 4,
					2);
		}
	}

	public final void setCurrentPos(byte mx, byte my) {
		curX = mx;
		curY = my;
	}

	int speed;

	public final void loadSpeed() {
		// speedLevel must be a valid index into speedTable; call this again after the level
		// changes.
		speed = GameConfig.speedTable[app.game.record.speedLevel];
	}

}
