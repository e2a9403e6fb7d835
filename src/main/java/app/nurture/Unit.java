/*
 * Keeps one battle unit's stats, grid cell, screen position and animation, and advances them a
 * frame at a time for BattleScreen. moveTo starts a one-cell walk that update completes.
 * setAction(1) starts an attack that update resolves through strike, which writes the damage,
 * effect and next state back to the screen. draw picks a pose from the action, the frame and
 * whether the unit is walking.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A troop on the battle map. Its stats are the row GameData.unitStats[type]: hp, attack, defense,
 * moveRange and attackRange. Its sprites are BattleScreen.unitImages[type]: frames 0 to 4 seen
 * from behind and 5 to 9 from the front (stand, step, raise, strike, hit); facings 2 and 3 draw
 * them mirrored.
 */
public final class Unit {
	BattleScreen screen;
	int type;
	int hp;
	int col;
	int row;
	boolean canAct;
	int moveRange;
	int attackRange;
	int level;
	int troops;
	int attack;
	int defense;
	String name;
	int screenX;
	int screenY;
	/**
	 * Column and row of the cell being walked to; both -1 while the unit stands still.
	 */
	int stepX = -1;
	int stepY = -1;
	/**
	 * 0 row-1, 1 row+1, 2 col-1, 3 col+1.
	 */
	byte facing;
	/**
	 * 0 idle, 1 attack, 2 hit, 4 dead.
	 */
	byte action;
	int frame;

	/**
	 * A unit without troops starts dead.
	 */
	public Unit(BattleScreen screen, int type, int troops, int col, int row) {
		this.screen = screen;
		this.type = type;
		this.troops = troops;
		this.col = col;
		this.row = row;
		name = GameData.unitNames[type];
		hp = troops > 0 ? GameData.unitStats[type][0] : 0;
		attack = GameData.unitStats[type][1];
		defense = GameData.unitStats[type][2];
		moveRange = GameData.unitStats[type][3];
		attackRange = GameData.unitStats[type][4];
		level = 1;
		canAct = hp > 0;
		// The same isometric step as the map: col 4, row 2 gives (32, 48).
		screenX = col * 32 / 2 - row * 32 / 2;
		screenY = row * 16 / 2 + col * 16 / 2;
	}

	public final void face(byte dir) {
		facing = dir;
	}

	public final void setAction(byte a) {
		action = a;
		frame = 0;
	}

	/**
	 * Starts the walk to (row, col), a neighbouring cell or the unit's own.
	 */
	public final void moveTo(int row, int col) {
		stepX = col;
		stepY = row;
		// Column changes are checked first, so a diagonal target faces along the column; a move to
		// the unit's own cell keeps its facing.
		if (col > this.col) {
			face((byte) 3);
		} else if (col < this.col) {
			face((byte) 2);
		} else if (row > this.row) {
			face((byte) 1);
		} else if (row < this.row) {
			face((byte) 0);
		}
	}

	/**
	 * Walks 4 pixels across and 2 down a frame, so a cell takes four frames. An attack lands on
	 * the screen's target eight frames after it starts.
	 */
	public final void update() {
		frame++;
		// Walking takes precedence: an attack is resolved only once the unit stands still. frame
		// counts up in every state.
		if (stepX != -1) {
			int x = stepX * 32 / 2 - stepY * 32 / 2;
			int y = stepY * 16 / 2 + stepX * 16 / 2;
			screenX += x > screenX ? 4 : x < screenX ? -4 : 0;
			screenY += y > screenY ? 2 : y < screenY ? -2 : 0;
			if (screenX == x && screenY == y) {
				col = stepX;
				row = stepY;
				stepX = -1;
				stepY = -1;
			}
		} else if (action == 1 && frame == 8) {
			strike(screen.target);
			setAction((byte) 0);
		}
	}

	/**
	 * Damage is attack plus a tenth of the troops, less the target's defense, at least 1. The
	 * target loses troops in proportion to the hp it loses. The screen shows the number and the
	 * hit effect, and resolves the hit in state 7.
	 */
	private void strike(Unit target) {
		// Worked through: attack 10, 10 troops and defense 2 give 10 + 1 - 2 = 9. A target at 30
		// hp and 20 troops ends at 21 hp and 20 * 21 / 30 = 14 troops.
		int damage = attack + troops / 10 - target.defense;
		if (damage < 1) {
			damage = 1;
		}
		// Capping at the target's hp keeps hp from going below 0, and a hit taking all remaining
		// hp leaves 0 troops.
		if (damage > target.hp) {
			damage = target.hp;
		}
		// Troops are scaled by the old hp, so this line must come before hp is lowered.
		target.troops = target.troops * (target.hp - damage) / target.hp;
		target.hp -= damage;
		screen.damageValue = -damage;
		screen.damageTimer = 1;
		try {
			// The effect image is loaded once and kept on the screen; if loading fails, the error
			// is printed and the hit still goes on.
			if (screen.effectImage == null) {
				screen.effectImage = Image.createImage("/image/effect.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		screen.effectTimer = 1;
		screen.effectX = target.screenX - 2 - screen.cameraX;
		screen.effectY = target.screenY - 13 - screen.cameraY;
		screen.setState((byte) 7);
	}

	public final void draw() {
		int pose = 0;
		if (action == 1) {
			// An attack shows the raise pose for frames 0 to 3 and the strike after that; a walk
			// alternates stand and step every two frames.
			pose = frame < 4 ? 2 : 3;
		} else if (action == 2) {
			pose = 4;
		} else if (stepX != -1) {
			pose = frame / 2 % 2;
		}
		// Facings 0 and 2 take the back frames, 1 and 3 the front ones.
		Image image = screen.unitImages[type][(facing == 0 || facing == 2 ? 0 : 5) + pose];
		int x = screenX + 16 - screen.cameraX;
		int y = screenY + 12 - screen.cameraY;
		if (facing < 2) {
			screen.game.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			new SpriteDrawer(screen.game.graphics).drawSprite(image, x, y, 2);
		}
	}

	public final void release() {
		screen = null;
		name = null;
	}
}
