/*
 * Drives the campaign map through key presses and render frames, and checks its state numbers,
 * reach grid, path, hero position and the codes render returns. Each test builds a fresh game and
 * map with openMap, then feeds keys through press, which queues one key on the game and renders
 * one frame that reads it. walk chains these presses into a whole move: open the hero's menu, pick
 * move, step the cursor, confirm, then keep rendering until the arrival settles. The tests read
 * state 0 as at rest, 1 as the hero's menu, 2 as choosing a target and 3 as walking; negative
 * values are the pause menu and the other overlays.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Jobs 11 and 12: the campaign map and what the hero finds on arrival. */
public class MapTest {
	GameScreen game;
	MapScreen map;

	/**
	 * Both fields hold the same map, so checks made through game.mapScreen and through map agree.
	 */
	private void openMap() {
		game = newGame().game;
		game.mapScreen = map = new MapScreen(game);
	}

	/**
	 * Returns the code of the frame that handled the key. A frame at rest gives 1; in the tests
	 * below, other codes ask the game to switch: 2 for the main menu, 3 for a chapter, 7 for the
	 * town and 8 for a battle.
	 */
	private byte press(int keyCode) {
		key(game, keyCode);
		return map.render();
	}

	/** Opens the move on the hero, steps the cursor and walks there; returns what the arrival gives. */
	private byte walk(int right, int down) {
		// The first confirm opens the hero's menu on the cursor tile and the second picks move, so
		// the cursor must already be on the hero.
		press(CONFIRM);
		press(CONFIRM);
		assertEquals(2, map.state);
		for (int i = 0; i < Math.abs(right); i++) {
			press(right > 0 ? RIGHT : LEFT);
		}
		for (int i = 0; i < Math.abs(down); i++) {
			press(down > 0 ? DOWN : UP);
		}
		press(CONFIRM);
		// code starts at 1 so the loop runs at least once. It renders while the map is walking (3)
		// or in the -10 and -11 arrival states, for at most 200 frames. It stops at the first
		// frame that returns anything but 1, which is the arrival's result.
		byte code = 1;
		for (int i = 0; i < 200 && (map.state == 3 || map.state == -10 || map.state == -11) && code == 1; i++) {
			code = map.render();
		}
		return code;
	}

	private void setRandom(final int value) {
		// Only nextInt() is overridden to return the fixed value, so encounter rolls that go
		// through it are fixed; nextInt(int) and the other methods keep the normal random
		// behaviour.
		map.random = new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	@Test
	public void cursorMovesInsideTheBorderAndTheViewFollows() {
		openMap();
		// The cursor starts on the hero at column 3, row 3. One step right scrolls the view by 16.
		// From row 3, the third UP is refused because row 0 is the border.
		assertEquals(3, map.cursor.col);
		int scrollX = map.scrollX;
		press(RIGHT);
		assertEquals(4, map.cursor.col);
		assertEquals(scrollX + 16, map.scrollX);
		press(UP);
		press(UP);
		press(UP);
		assertEquals("row 0 is the border", 1, map.cursor.row);
	}

	@Test
	public void moveShowsTheReachAndPathThenWalksAndSpendsMoves() {
		openMap();
		press(CONFIRM);
		assertEquals("the hero's action menu", 1, map.state);
		press(CONFIRM);
		// reachable is indexed [row][col] and holds the moves left on arrival plus one. The hero's
		// own tile with 5 moves gives 6, a tile 5 steps right gives 1, and 0 marks a tile that
		// cannot be reached.
		assertEquals(6, map.reachable[3][3]);
		assertEquals("five steps away", 1, map.reachable[3][8]);
		assertEquals(0, map.reachable[3][9]);
		press(RIGHT);
		press(RIGHT);
		press(DOWN);
		// Two steps right and one down give a path of 4 tiles, kept as {row, col} pairs from the
		// hero's {3,3} to {4,5}; the walk spends 3 of the 5 moves.
		assertEquals(4, map.path.size());
		byte[] first = (byte[]) map.path.elementAt(0);
		byte[] last = (byte[]) map.path.elementAt(3);
		assertArrayEquals(new byte[] { 3, 3 }, first);
		assertArrayEquals(new byte[] { 4, 5 }, last);
		press(CONFIRM);
		assertEquals(3, map.state);
		for (int i = 0; i < 100 && map.state == 3; i++) {
			map.render();
		}
		assertEquals(0, map.state);
		assertEquals(5, map.hero.tileX);
		assertEquals(4, map.hero.tileY);
		assertEquals(2, map.hero.moves);
		assertEquals("the position is kept for the save", 5, game.saveData.heroX);
	}

	@Test
	public void withoutMovesTheHeroCannotMoveAndViewShowsTheArmy() {
		openMap();
		map.hero.moves = 0;
		press(CONFIRM);
		press(CONFIRM);
		assertEquals("移动力不足", map.message);
		assertTrue(map.messageVisible);
		// This confirm dismisses the message, the next one reopens the hero's menu, and the item
		// below move is view.
		press(CONFIRM);
		press(CONFIRM);
		press(DOWN);
		press(CONFIRM);
		assertEquals("view", -9, map.state);
		press(BACK);
		assertEquals(0, map.state);
	}

	@Test
	public void reachStopsAtTheBorderAndAtBlockingBuildings() {
		openMap();
		// setTile takes the column, then the row. With 3 moves at column 7, row 6, the tile below
		// holds a building, and [8][6] is still reached by going around it.
		map.hero.setTile((byte) 7, (byte) 6);
		map.cursor.col = 7;
		map.cursor.row = 6;
		map.hero.moves = 3;
		press(CONFIRM);
		press(CONFIRM);
		assertEquals("building 3 blocks", 0, map.reachable[7][7]);
		assertEquals("reached around it", 1, map.reachable[8][6]);
		map.hero.setTile((byte) 2, (byte) 1);
		map.cursor.col = 2;
		map.cursor.row = 1;
		// Back goes from choosing a target to the hero's menu, so the one confirm after it
		// rebuilds the reach from row 1.
		press(BACK);
		press(CONFIRM);
		assertEquals("the border row", 0, map.reachable[0][2]);
		assertEquals(0, map.reachable[1][0]);
	}

	@Test
	public void pauseMenuEndsTheWeekWithChapterTwoThenSavesLaterWeeks() throws Exception {
		openMap();
		// With 1 move left, back opens the pause menu, whose first item ends the week. Ending week
		// 1 returns 3 for chapter 2 and restores 5 moves.
		map.hero.moves = 1;
		press(BACK);
		assertEquals(-1, map.state);
		assertEquals("week 1 leads to chapter 2", 3, press(CONFIRM));
		assertEquals(2, game.pendingChapter);
		assertEquals(5, game.pendingDialog);
		assertEquals("a new week's moves", 5, map.hero.moves);

		press(BACK);
		press(CONFIRM);
		assertEquals("过了一星期", map.message);
		// After the second week ends, byte 31 of the saved record, the low byte of the eighth int,
		// holds the week count of 2.
		assertEquals("saved", 2, savedRecord()[31]);
		press(CONFIRM);

		// The pool is emptied so that the refill shows. The third week leaves the money at 1000,
		// and the fourth adds 400 and refills the pool to 10.
		game.saveData.recruits[0] = 0;
		press(BACK);
		press(CONFIRM);
		assertEquals(1000, game.saveData.money);
		press(CONFIRM);
		press(BACK);
		press(CONFIRM);
		assertEquals("every fourth week gold refills", 1400, game.saveData.money);
		assertEquals("and the summon pools", 10, game.saveData.recruits[0]);
	}

	@Test
	public void pauseMenuObjectiveBackSaveAndMainMenu() throws Exception {
		openMap();
		press(BACK);
		press(DOWN);
		press(CONFIRM);
		assertEquals("objective", -12, map.state);
		press(CONFIRM);
		assertEquals(-1, map.state);
		press(DOWN);
		press(CONFIRM);
		assertEquals("back to the game", 0, map.state);
		press(BACK);
		press(DOWN);
		press(DOWN);
		map.hero.moves = 4;
		press(CONFIRM);
		assertEquals("储存完毕..", map.message);
		assertEquals("the moves are saved", 4, midlet().game.saveData.movePoints);
		press(CONFIRM);
		press(BACK);
		// Up wraps from the top item to the last one, main menu, whose confirm returns 2.
		press(UP);
		assertEquals(2, press(CONFIRM));
	}

	@Test
	public void ownCityOpensTheTown() {
		openMap();
		// From column 3, row 3, one step right and two down land on the player's own city, and the
		// arrival returns 7.
		assertEquals(7, walk(1, 2));
	}

	@Test
	public void firstEnemyCityGoesThroughChapterThreeOnceLaterOnesStraightToBattle() {
		openMap();
		// Walking 4 right from column 8 reaches an enemy city. The first visit returns 3 for
		// chapter 3, already counts the battle and sets encounterType 0.
		map.hero.setTile((byte) 8, (byte) 3);
		map.cursor.col = 8;
		assertEquals(3, walk(4, 0));
		assertEquals(3, game.pendingChapter);
		assertEquals(5, game.pendingDialog);
		assertEquals(1, game.saveData.battleCount);
		assertEquals(0, map.encounterType);
		assertEquals("after the chapter and the battle the map is at rest", 1, map.render());
		map.hero.moves = 5;
		// Stepping off and back on with refilled moves skips the chapter: the walk returns 8 and a
		// second battle is counted.
		walk(-1, 0);
		map.hero.moves = 5;
		assertEquals(8, walk(1, 0));
		assertEquals(2, game.saveData.battleCount);
	}

	@Test
	public void afterTheFirstWeekHalfTheStopsMeetEnemies() {
		openMap();
		// firstEncounter is cleared so the roll decides. In week 0 even a roll of 60 gives no
		// fight; from week 1, 60 gives none and 49 gives encounterType 1 against enemy type 3.
		map.firstEncounter = false;
		setRandom(60);
		assertEquals("the first week is calm", 1, walk(1, 0));
		game.saveData.week = 1;
		assertEquals("above 50 nothing happens", 1, walk(1, 0));
		setRandom(49);
		assertEquals(8, walk(1, 0));
		assertEquals(1, map.encounterType);
		assertEquals(3, map.enemyType);
	}
}
