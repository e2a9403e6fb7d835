/*
 * Starts the MIDlet and walks its menu flow: logo, title, main menu and each menu item, the story
 * and dialog of a new game, continuing from a save, settings and exit. The game runs its own loop,
 * so tests send keys with press and poll for the result with waitFor instead of rendering frames
 * themselves. They read game.state 2 as the menu, 10 as the story, 3 as the dialog and 6 as the
 * map, and mainMenu.screen 5 as the item list.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 to 9 and 18: start, main menu and its items, story, the saved game. */
public class MenuTest {
	nurturanceMID midlet;
	GameScreen game;

	@After
	public void stopLoop() {
		stop(midlet);
	}

	private void startToMainMenu() {
		midlet = toMainMenu();
		game = midlet.game;
	}

	/**
	 * The menu wraps, so stepping down from any start reaches the item; item must be 0 to 6, or
	 * the loop never ends.
	 */
	private void choose(int item) {
		while (game.mainMenu.selection != item) {
			press(game, DOWN);
		}
		press(game, CONFIRM);
	}

	@Test
	public void startShowsLogoThenTitleThenMainMenu() {
		deleteSave();
		midlet = midlet();
		midlet.startApp();
		game = midlet.game;
		// Screen 2 is the logo and 7 the title; confirm is sent only after the title's countdown
		// has reached 0.
		waitFor("logo", () -> game.mainMenu.screen == 2 && game.mainMenu.logoImage != null);
		waitFor("title after the logo's countdown", () -> game.mainMenu.screen == 7);
		waitFor("title prompt", () -> game.mainMenu.countdown == 0);
		press(game, CONFIRM);
		waitFor("main menu", () -> game.state == 2 && game.mainMenu.screen == 5);
		assertEquals("new game is offered first without a save", 0, game.mainMenu.selection);
	}

	@Test
	public void mainMenuWrapsAroundItsSevenItems() {
		deleteSave();
		startToMainMenu();
		// Up from item 0 wraps to item 6, and down from 6 goes back to 0.
		press(game, UP);
		assertEquals(6, game.mainMenu.selection);
		press(game, DOWN);
		assertEquals(0, game.mainMenu.selection);
		press(game, DOWN);
		assertEquals(1, game.mainMenu.selection);
	}

	@Test
	public void newGameWithoutSaveSavesAndTellsTheStoryThenTheDialog() throws Exception {
		deleteSave();
		startToMainMenu();
		choose(0);
		waitFor("story", () -> game.state == 10 && game.storyScreen != null);
		// The save is already written when the story starts, with byte 2 of the record marking a
		// game in progress.
		byte[] record = savedRecord();
		assertEquals("the save marks a game in progress", 1, record[2]);
		waitFor("second story line", () -> game.storyScreen != null && game.storyScreen.lineIndex == 1);
		press(game, CONFIRM);
		waitFor("dialog", () -> game.state == 3 && game.dialogScreen != null);
		assertEquals("chapter 1", 1, game.saveData.level);
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		deleteSave();
		startToMainMenu();
		// With a save stored, the first confirm opens a yes/no prompt. Back answers no: the prompt
		// closes, the menu stays and the money of 7 is kept. Two confirms answer yes and reset the
		// money to its default of 1000.
		game.saveData.hasSave = true;
		game.saveData.money = 7;
		game.saveData.save();
		press(game, CONFIRM);
		assertTrue(game.messagesVisible);
		assertEquals("否", game.subMessage);
		assertEquals("是", game.titleMessage);
		press(game, BACK);
		assertFalse(game.messagesVisible);
		assertEquals(5, game.mainMenu.screen);
		assertEquals(7, game.saveData.money);
		press(game, CONFIRM);
		press(game, CONFIRM);
		waitFor("story", () -> game.state == 10);
		assertEquals("reset", 1000, game.saveData.money);
	}

	@Test
	public void aStoryThatRunsOutLeavesTheWholeScreenToTheDialog() {
		GameScreen screen = newGame().game;
		StoryScreen story = new StoryScreen(screen);
		byte code = 1;
		// drawStory returns 1 while lines remain and 3 when the story ends; the loop gives up
		// after 1000 frames.
		for (int i = 0; i < 1000 && code == 1; i++) {
			code = story.drawStory();
		}
		assertEquals(3, code);
		// The clip height is back to the full screen once the story ends, so the dialog can draw
		// everywhere.
		assertEquals("clip restored", GameData.screenHeight, screen.graphics.getClipHeight());
	}

	@Test
	public void continueReadsTheSaveOfAnEarlierRunThenShowsTheMap() {
		deleteSave();
		// One midlet writes the save and a second one started later reads it, as a later run of
		// the game would.
		nurturanceMID earlier = midlet();
		earlier.game.saveData.resetDefaults();
		earlier.game.saveData.hasSave = true;
		earlier.game.saveData.week = 6;
		earlier.game.saveData.heroX = 5;
		earlier.game.saveData.save();
		startToMainMenu();
		assertEquals("continue is offered first with a save", 1, game.mainMenu.selection);
		press(game, CONFIRM);
		waitFor("map", () -> game.state == 6 && game.mapScreen != null);
		assertEquals(6, game.saveData.week);
		assertEquals(5, game.mapScreen.hero.tileX);
	}

	@Test
	public void continueWithoutSaveStartsANewGame() {
		deleteSave();
		startToMainMenu();
		choose(1);
		waitFor("story", () -> game.state == 10);
	}

	@Test
	public void aboutScrollsAndReturnsToItsItemAsDoesHelp() {
		deleteSave();
		startToMainMenu();
		choose(2);
		waitFor("about", () -> game.mainMenu.screen == 6 && game.mainMenu.lines != null);
		MainMenu menu = game.mainMenu;
		press(game, UP);
		// scrollOffset never drops below 0 and stops at lines.size() - linesPerPage, with the last
		// line at the bottom. As many DOWN presses as there are lines always reach that end.
		assertEquals(0, menu.scrollOffset);
		for (int i = 0; i < menu.lines.size(); i++) {
			press(game, DOWN);
		}
		assertEquals("stops with the last line on screen", menu.lines.size() - menu.linesPerPage, menu.scrollOffset);
		press(game, UP);
		assertEquals(menu.lines.size() - menu.linesPerPage - 1, menu.scrollOffset);
		// Leaving about or help returns to the main menu with the same item still selected.
		press(game, CONFIRM);
		waitForMainMenu(game);
		assertEquals(2, menu.selection);
		press(game, DOWN);
		press(game, CONFIRM);
		waitFor("help", () -> menu.screen == 8);
		press(game, CONFIRM);
		waitFor("main menu", () -> menu.screen == 5);
		assertEquals(3, menu.selection);
	}

	@Test
	public void settingsTurnSoundOffAndSaveItOnLeaving() throws Exception {
		deleteSave();
		startToMainMenu();
		choose(4);
		waitFor("settings", () -> game.mainMenu.screen == 9);
		assertTrue(game.saveData.soundOn);
		// LEFT turns sound off, and leaving settings writes it to byte 0 of the record.
		press(game, LEFT);
		assertFalse(game.saveData.soundOn);
		press(game, CONFIRM);
		waitForMainMenu(game);
		assertEquals("sound off is saved", 0, savedRecord()[0]);
		assertEquals(4, game.mainMenu.selection);
	}

	@Test
	public void moreGamesRequestsThePageAndComesBack() {
		deleteSave();
		// Cleared first, so the wait only sees this test's request.
		requestedUrl = null;
		startToMainMenu();
		choose(5);
		waitFor("page request", () -> requestedUrl != null);
		assertEquals("http://wap.demo-portal.example/gameIndex.asp", requestedUrl);
		waitForMainMenu(game);
	}

	@Test
	public void exitWipesAndDestroysTheMidlet() {
		deleteSave();
		startToMainMenu();
		// The count is taken before exit so that an earlier test's destroy cannot satisfy the
		// wait. Exit also clears midlet.game.
		int destroyedBefore = destroyed;
		choose(6);
		waitFor("the loop ends", () -> !game.running);
		waitFor("destroyed", () -> destroyed == destroyedBefore + 1);
		assertNull(midlet.game);
	}
}
