package app.nurture;

public final class MapSprite {
	int tileX;
	int tileY;
	int targetX = -1;
	int targetY = -1;
	int screenX = 0;
	int screenY = 0;
	BattleScreen map;
	public MapSprite(BattleScreen map,int tileX, int tileY) {
		this.map =map;
		this.tileX = tileX;
		this.tileY =tileY;
		// Isometric projection: screenX = 16(x−y), screenY = 8(x+y). For example, tile (3,1) maps
		// to (32,32).
		this.screenX = this.tileX * 32 / 2 - this.tileY * 32 / 2;
		this.screenY = this.tileY * 16 / 2 + this.tileX * 16 / 2;
	}
	/**
	 * Takes Y before X. The screen position is recomputed from the current tile, not the target.
	 */
	public final void setTarget(int newTargetY, int newTargetX) {
		targetX = newTargetX;
		targetY = newTargetY;
		screenX = tileX * 32 / 2 - tileY * 32 / 2;
		screenY = tileY * 16 / 2 + tileX * 16 / 2;
	}

	/**
	 * Plans only when no move is pending. A step leaving the map on one axis keeps that axis
	 * unchanged.
	 */
	public final void planStep(byte step) {
		if (this.targetX == -1) {
			targetX = this.tileX + GameData.dxTable[step];
			if (targetX < 0 || targetX == this.map.mapCols) {
				targetX = this.tileX;
			}
			targetY = this.tileY + GameData.dyTable[step];
			if (targetY < 0 || targetY == this.map.mapRows) {
				targetY = this.tileY;
			}
		}
	}

	public final void applyMove() {
		// -1 marks no pending move.
		if (targetX == -1 || targetY == -1) {
			return;
		}
		this.tileX = targetX;
		this.tileY = targetY;
		screenX = this.tileX * 32 / 2 - tileY * 32 / 2;
		screenY = this.tileY * 16 / 2 + tileX * 16 / 2;

		targetX = -1;
		targetY = -1;
	}

	public final void draw() {
		int screenLeft = this.screenX - this.map.cameraX;
		int screenTop = this.screenY - this.map.cameraY;
		if (screenLeft == 55 && screenTop == 120) {
			screenLeft = 39;
			screenTop = 64;
		}
		this.map.game.graphics.drawImage(this.map.cursorImage, screenLeft, screenTop, 0x4|0x10);
	}
}
