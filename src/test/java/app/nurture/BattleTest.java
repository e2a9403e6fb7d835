/*
 * Drives a BattleScreen frame by frame without the game loop. Keys go in through Emulator.key, and
 * each frame calls tick, whose code stays 1 while the battle goes on. The cases cover a unit's
 * menu, movement range and path, an attack's damage, the enemy turn, the system menu, defeat with
 * the SMS revive offer, and the final victory. MapData.buildingLayout is static and shared, so a
 * test that changes it puts it back.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/** Job 14, the battle, and job 16, the ending after the third city. */
public class BattleTest {
	nurturanceMID midlet;
	GameScreen game;
	BattleScreen battle;

	@After
	public void tidyUp() {
		// Refusing SMS again keeps a paid revive from carrying into the next test.
		org.microemu.cldc.sms.Connection.setAccepting(false);
		stop(midlet);
	}

	/** A battle for the first enemy city, entered with the hero on it at column 12, row 3. */
	private void openBattle() {
		midlet = newGame();
		game = midlet.game;
		game.saveData.heroX = 12;
		game.saveData.heroY = 3;
		game.saveData.battleCount = 1;
		// game.mapScreen is set, with enemy type 3 and one battle fought, before the BattleScreen
		// is built.
		game.mapScreen = new MapScreen(game);
		game.mapScreen.enemyType = 3;
		game.mapScreen.battlesFought = 1;
		game.battleScreen = battle = new BattleScreen(game);
		frames(1);
	}

	private byte frames(int count) {
		byte code = 1;
		// Stops at the first code other than 1, so callers see the code that ended the screen.
		for (int i = 0; i < count && code == 1; i++) {
			game.frameCount++;
			code = battle.tick();
		}
		return code;
	}

	private byte press(int keyCode) {
		key(game, keyCode);
		return frames(1);
	}

	private void place(Unit unit, int col, int row) {
		unit.col = col;
		unit.row = row;
		// The same formula as Unit's constructor: (4, 2) gives (32, 48).
		unit.screenX = col * 16 - row * 16;
		unit.screenY = (col + row) * 8;
	}

	/** Puts the warrior beside the first enemy and leaves that enemy alone. */
	private Unit warriorBesideOneEnemy() {
		Unit warrior = battle.playerUnits[0];
		place(warrior, 4, 2);
		// With enemies 1 and 2 at 0 hp, only enemy 0 is left beside the warrior.
		battle.enemyUnits[1].hp = 0;
		battle.enemyUnits[2].hp = 0;
		press(UP);
		press(RIGHT);
		press(RIGHT);
		frames(1);
		assertEquals(4, battle.cursor.col);
		assertEquals(2, battle.cursor.row);
		return warrior;
	}

	private void attackFirstEnemy() {
		press(CONFIRM);
		// The first menu item has kind 1, attack. The second confirm enters target choice, state
		// 13, and the last one picks the target.
		assertEquals("attack is offered", 1, ((byte[]) battle.menuItems.elementAt(0))[1]);
		press(CONFIRM);
		assertEquals(13, battle.state);
		frames(1);
		press(CONFIRM);
	}

	private void endTurn() {
		// The cursor on column 2, row 5 opens a menu whose first item has kind 4; confirming that
		// item ends the turn.
		battle.cursor.col = 2;
		battle.cursor.row = 5;
		press(CONFIRM);
		assertEquals("the system menu", 4, ((byte[]) battle.menuItems.elementAt(0))[1]);
		press(CONFIRM);
		assertTrue(battle.enemyTurn);
	}

	private void showGame() {
		final Display display = Display.getDisplay(midlet);
		display.setCurrent(game);
		waitFor("the game shown", () -> display.getCurrent() == game);
	}

	@Test
	public void selectMoveUndoWaitAndCancel() {
		openBattle();
		assertEquals("the cursor's scripted start", 2, battle.cursor.col);
		press(LEFT);
		press(LEFT);
		press(CONFIRM);
		assertTrue(battle.menuOpen);
		assertEquals("move, wait, cancel", 3, battle.menuItems.size());
		press(CONFIRM);
		assertEquals(11, battle.state);
		Unit necromancer = battle.playerUnits[1];
		// rangeMap[row][col] holds the moves left on arrival: 3 on the unit's own cell, 1 two
		// cells right, and 0 where it cannot go.
		assertEquals(3, battle.rangeMap[3][0]);
		assertEquals(1, battle.rangeMap[3][2]);
		assertEquals("impassable", 0, battle.rangeMap[3][3]);
		press(RIGHT);
		press(RIGHT);
		press(CONFIRM);
		assertEquals(12, battle.state);
		frames(20);
		assertEquals(2, necromancer.col);
		assertTrue(battle.menuOpen);
		press(UP);
		// UP reaches the kind 8 item, undo, which puts the unit back on column 0 with the screen
		// in state 10.
		assertEquals("undo", 8, ((byte[]) battle.menuItems.elementAt(battle.menuIndex))[1]);
		press(CONFIRM);
		assertEquals(0, necromancer.col);
		assertEquals(10, battle.state);

		press(CONFIRM);
		press(UP);
		press(CONFIRM);
		assertFalse("cancel closes the menu", battle.menuOpen);
		assertTrue(necromancer.canAct);
		press(CONFIRM);
		press(DOWN);
		press(CONFIRM);
		assertFalse("wait ends its action", necromancer.canAct);
	}

	@Test
	public void moveRangeSpendsTerrainCostsAndPathStepsCellByCell() {
		openBattle();
		press(LEFT);
		press(LEFT);
		press(UP);
		press(CONFIRM);
		press(CONFIRM);
		byte[][] range = battle.rangeMap;
		// With 5 moves, reaching a cost 2 cell can leave 1, and a cost 3 cell with only 2 moves
		// left shows 0.
		assertEquals(5, range[2][0]);
		assertEquals("cost 2", 1, range[1][2]);
		assertEquals("cost 3 with 2 left", 0, range[2][4]);
		assertEquals("a fixed cell never shows", 0, range[5][0]);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(CONFIRM);
		// Path cells are {row, col} pairs from the unit's cell to the chosen one. Each step moves
		// one cell and lowers the moves left.
		assertEquals(4, battle.path.size());
		short[] previous = (short[]) battle.path.elementAt(0);
		assertArrayEquals(new short[] { 2, 0 }, previous);
		for (int i = 1; i < battle.path.size(); i++) {
			short[] cell = (short[]) battle.path.elementAt(i);
			assertEquals(1, Math.abs(cell[0] - previous[0]) + Math.abs(cell[1] - previous[1]));
			assertTrue(battle.rangeMap[cell[0]][cell[1]] < battle.rangeMap[previous[0]][previous[1]]);
			previous = cell;
		}
		assertArrayEquals(new short[] { 2, 3 }, previous);
	}

	@Test
	public void aHitLowersHpAndTroopsShowsTheNumberThenEndsTheAction() {
		openBattle();
		Unit warrior = warriorBesideOneEnemy();
		// Level 3 avoids the miss that a level 1 attacker can have in the next test.
		warrior.level = 3;
		Unit dragon = battle.enemyUnits[0];
		attackFirstEnemy();
		assertEquals(14, battle.state);
		frames(8);
		assertEquals("the hit lands", 7, battle.state);
		assertEquals("attack 10 + troops 10 / 10 - defense 2", -9, battle.damageValue);
		assertEquals(21, dragon.hp);
		// 20 troops at 30 hp scale to 20 * 21 / 30 = 14.
		assertEquals("troops fall with hp", 20 * 21 / 30, dragon.troops);
		assertTrue(battle.effectTimer > 0);
		assertNotNull(battle.effectImage);
		// Twelve more frames take the screen from state 7 back to 10, with the target idle and the
		// warrior done for the turn.
		frames(12);
		assertEquals(10, battle.state);
		assertEquals(0, dragon.action);
		assertFalse(warrior.canAct);
	}

	@Test
	public void aWeakAttackStillHurtsAndAMissLeavesTheTargetChoice() {
		openBattle();
		Unit warrior = warriorBesideOneEnemy();
		warrior.attack = 0;
		// nextInt fixed at 3 makes the level 1 attack miss and return to target choice; at level 3
		// the same value hits.
		game.random = new Random() {
			public int nextInt() {
				return 3;
			}
		};
		attackFirstEnemy();
		assertEquals("a level 1 unit can miss", 13, battle.state);
		warrior.level = 3;
		press(CONFIRM);
		frames(8);
		// Attack 0, plus 10 troops / 10, less defense 2, is -1, raised to the minimum of 1.
		assertEquals("at least 1", -1, battle.damageValue);
	}

	@Test
	public void killingTheLastEnemyWinsSoulSoldiersAndTheCity() {
		openBattle();
		Unit warrior = warriorBesideOneEnemy();
		warrior.level = 3;
		battle.playerUnits[2].troops = 4;
		// The damage of 9 is capped at the 5 hp left, so the dragon's troops fall to 0. It dies
		// with action 4, and the battle ends in state 9.
		battle.enemyUnits[0].hp = 5;
		attackFirstEnemy();
		frames(20);
		assertEquals(4, battle.enemyUnits[0].action);
		assertEquals(0, battle.enemyUnits[0].troops);
		assertEquals(9, battle.state);
		assertEquals("战斗胜利!!!", battle.log.elementAt(0));
		// Confirming the win returns 6. Soul rises to 110, and unit 2's 4 troops are kept as
		// soldiers[2].
		assertEquals(6, press(CONFIRM));
		assertEquals(110, game.saveData.soul);
		assertEquals(4, game.saveData.soldiers[2]);
		assertEquals("the city is ours", 1, MapData.buildingLayout[3][12]);
		// Puts the shared static map back for the tests that follow.
		MapData.buildingLayout[3][12] = 2;
	}

	@Test
	public void aFirstUnitWithoutSoldiersLeavesTheOthersTheirSprites() {
		midlet = newGame();
		game = midlet.game;
		game.saveData.soldiers[0] = 0;
		game.mapScreen = new MapScreen(game);
		battle = new BattleScreen(game);
		assertNull(battle.unitImages[0][0]);
		assertNotNull(battle.unitImages[1][0]);
		assertNotNull(battle.unitImages[2][0]);
	}

	@Test
	public void enemyTurnMovesTheEnemiesAndAttacks() {
		openBattle();
		Unit warrior = battle.playerUnits[0];
		place(warrior, 4, 2);
		endTurn();
		// The whole enemy turn gets at most 2000 frames. The warrior at (4, 2) is in reach, so it
		// should be hit and enemy 1 should move left.
		for (int i = 0; i < 2000 && battle.enemyTurn; i++) {
			frames(1);
		}
		assertFalse("back to the player", battle.enemyTurn);
		assertTrue("attacked", warrior.hp < 30);
		assertTrue("moved", battle.enemyUnits[1].col < 5);
		assertTrue(warrior.canAct);
	}

	@Test
	public void systemMenuTogglesSoundSavesAndLeavesAfterItsQuestion() throws Exception {
		openBattle();
		press(DOWN);
		press(DOWN);
		press(CONFIRM);
		press(DOWN);
		press(DOWN);
		press(CONFIRM);
		assertTrue(battle.soundDialogOpen);
		press(LEFT);
		// LEFT turns the sound on, since newGame starts silent.
		assertTrue(game.saveData.soundOn);
		press(CONFIRM);
		assertFalse(battle.soundDialogOpen);
		game.saveData.week = 3;
		press(DOWN);
		press(CONFIRM);
		assertEquals("存档完毕", game.pendingMessage);
		// A new MIDlet reads the saved week back from the in-memory record store.
		assertEquals(3, midlet().game.saveData.week);
		press(CONFIRM);
		press(DOWN);
		press(CONFIRM);
		assertTrue(game.messagesVisible);
		assertEquals(2, press(CONFIRM));
	}

	private SmsPromptCanvas defeat() {
		openBattle();
		showGame();
		place(battle.playerUnits[0], 4, 2);
		// Only the warrior is alive, with 1 hp, so the enemy turn ends the battle and the revive
		// offer appears as midlet.smsCanvas.
		battle.playerUnits[0].hp = 1;
		battle.playerUnits[1].hp = 0;
		battle.playerUnits[2].hp = 0;
		endTurn();
		for (int i = 0; i < 2000 && midlet.smsCanvas == null; i++) {
			frames(1);
		}
		assertTrue(battle.retreating);
		assertEquals("the revive offer", 0, midlet.purchaseOption);
		return midlet.smsCanvas;
	}

	@Test
	public void allUnitsDeadOffersReviveThenUnpaidIsGameOverAndTheMainMenu() {
		final SmsPromptCanvas sms = defeat();
		// Without SMS accepted, the send is refused with screen state 1; two cancels then decline
		// the offer and lead to state 8.
		sms.commandAction(sms.okCommand, sms);
		waitFor("the refusal", () -> sms.screenState == 1);
		sms.commandAction(sms.cancelCommand, sms);
		sms.commandAction(sms.cancelCommand, sms);
		frames(1);
		assertEquals("游 戏 失 败", 8, battle.state);
		byte code = 1;
		// Up to five confirms step through the game-over screens until tick returns 2.
		for (int i = 0; i < 5 && code == 1; i++) {
			code = press(CONFIRM);
		}
		assertEquals(2, code);
	}

	@Test
	public void aPaidReviveWinsTheBattle() {
		final SmsPromptCanvas sms = defeat();
		org.microemu.cldc.sms.Connection.setAccepting(true);
		sms.commandAction(sms.okCommand, sms);
		waitFor("success", () -> sms.screenState == 2);
		sms.commandAction(sms.okCommand, sms);
		frames(1);
		assertEquals(9, battle.state);
		assertEquals(100, battle.playerUnits[1].hp);
		assertEquals(0, battle.enemyUnits[0].hp);
	}

	@Test
	public void theThirdCityWonShowsTheCreditsAndRestarts() {
		openBattle();
		game.saveData.battleCount = 3;
		Unit warrior = warriorBesideOneEnemy();
		warrior.level = 3;
		battle.enemyUnits[0].hp = 1;
		attackFirstEnemy();
		frames(20);
		final SplashCanvas credits = midlet.splash;
		assertNotNull("the credits", credits);
		// Winning the third city drops the game and shows the credits.
		assertNull(midlet.game);
		// Lifecycle calls while the credits run must not bring the game back.
		midlet.pauseApp();
		midlet.startApp();
		midlet.destroyApp(true);
		credits.keyPressed(FIRE);
		assertEquals("a key jumps to the end", -125, credits.scrollY);
		credits.keyPressed(FIRE);
		waitFor("the restart", () -> midlet.game != null && midlet.game != game);
		waitFor("a new logo", () -> midlet.game.mainMenu.screen == 2);
	}
}
