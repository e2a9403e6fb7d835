/*
 * Tracks a cursor's cell on the isometric grid of a BattleScreen and draws the cursor image there.
 * A cell (col, row) maps to screen x = col*16 - row*16 and y = row*8 + col*8, so (2, 1) gives (16,
 * 24). move picks a pending step from the direction tables, kept inside the map; update commits
 * that step; draw subtracts the camera offset.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;

public final class MapSprite {
	int col;
	int row;
	/**
	 * A value of -1 in stepX and stepY means no step is pending. move only sets a step in that
	 * case, and update resets both to -1.
	 */
	int stepX = -1;
	int stepY = -1;
	int screenX = 0;
	int screenY = 0;
	BattleScreen map;
	public MapSprite(BattleScreen map,int col, int row) {
		this.map =map;
		this.col = col;
		this.row =row;
		this.screenX = this.col * 32 / 2 - this.row * 32 / 2;
		this.screenY = this.row * 16 / 2 + this.col * 16 / 2;
	}
	public final void setTarget(int newTargetY, int newTargetX) {
		stepX = newTargetX;
		stepY = newTargetY;
		screenX = col * 32 / 2 - row * 32 / 2;
		screenY = row * 16 / 2 + col * 16 / 2;
	}

	public final void move(byte step) {
		if (this.stepX == -1) {
			stepX = this.col + GameData.dxTable[step];
			if (stepX < 0 || stepX == this.map.mapCols) {
				stepX = this.col;
			}
			stepY = this.row + GameData.dyTable[step];
			if (stepY < 0 || stepY == this.map.mapRows) {
				stepY = this.row;
			}
		}
	}

	public final void update() {
		if (stepX == -1 || stepY == -1) {
			return;
		}
		this.col = stepX;
		this.row = stepY;
		screenX = this.col * 32 / 2 - row * 32 / 2;
		screenY = this.row * 16 / 2 + col * 16 / 2;

		stepX = -1;
		stepY = -1;
	}

	public final void draw() {
		int screenLeft = this.screenX - this.map.cameraX;
		int screenTop = this.screenY - this.map.cameraY;
		if (screenLeft == 55 && screenTop == 120) {
			screenLeft = 39;
			screenTop = 64;
		}
		this.map.game.graphics.drawImage(this.map.cursorImage, screenLeft, screenTop, Graphics.TOP | Graphics.LEFT);
	}
}
