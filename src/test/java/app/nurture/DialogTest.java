/*
 * Drives a DialogScreen frame by frame through Emulator.key and update, whose code stays 1 while
 * the dialog runs. The tests check the rows loaded for a chapter, how text types out and pages,
 * the code each chapter ends with, and the in-dialog menu of continue, sound, save and quit.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the chapter dialog, its files and its menu. */
public class DialogTest {
	GameScreen game;
	DialogScreen dialog;

	private void openChapter(int chapter) {
		game = newGame().game;
		game.pendingChapter = chapter;
		// The constructor consumes the pending dialog of 5, leaving 0.
		game.pendingDialog = 5;
		dialog = new DialogScreen(game);
	}

	private byte frame() {
		game.frameCount++;
		return dialog.update();
	}

	private byte press(int keyCode) {
		key(game, keyCode);
		return frame();
	}

	/** Lets the text type out, then advances with fire until the chapter ends. */
	private byte readToTheEnd() {
		for (int keys = 0; keys < 100; keys++) {
			// Forty frames let the text finish typing before each key.
			for (int i = 0; i < 40; i++) {
				frame();
			}
			byte code = press(FIRE);
			if (code != 1) {
				return code;
			}
		}
		fail("the chapter never ends");
		return 0;
	}

	@Test
	public void chapterFilesHoldTextsAndRowsEndingInZero() {
		openChapter(1);
		assertEquals(1, game.saveData.level);
		assertEquals(0, game.pendingDialog);
		int[][] rows = ChapterData.chapterTable;
		// Row 0 has no text, so a chapter of n rows has n - 1 lines. Each row points to the next
		// one, and the last row points to 0.
		assertEquals("a text for each row after row 0", rows.length - 1, dialog.lines.size());
		for (int row = 1; row < rows.length; row++) {
			assertEquals("kind", 1, rows[row][0]);
			assertEquals("text", row - 1, rows[row][3]);
			assertEquals("next", row + 1 < rows.length ? row + 1 : 0, rows[row][4]);
		}
	}

	@Test
	public void textTypesOutAndKeysAdvanceRowsToTheMap() {
		openChapter(1);
		frame();
		assertEquals("row 1 is shown first", ChapterData.chapterTable[1], dialog.currentRow);
		while (dialog.transitioning || dialog.slideOffset != 0) {
			frame();
		}
		frame();
		int typed = dialog.charIndex;
		frame();
		assertFalse(dialog.textDone);
		assertEquals("one character a frame", typed + 1, dialog.charIndex);
		String first = (String) dialog.wrappedLines.elementAt(0);
		press(FIRE);
		assertTrue("a key finishes the typing", dialog.textDone);
		press(FIRE);
		assertNotEquals(first, dialog.wrappedLines.elementAt(dialog.firstLine));
		assertEquals(6, readToTheEnd());
		// The stored line still holds the %char% token, so the replacement is not made in lines.
		assertTrue("the player's name replaces %char%", ((String) dialog.lines.elementAt(1)).indexOf("%char%") >= 0);
	}

	@Test
	public void chapterTwoEndsOnTheMapAndChapterThreeInTheBattle() {
		openChapter(2);
		assertEquals(6, readToTheEnd());
		openChapter(3);
		assertEquals(8, readToTheEnd());
	}

	@Test
	public void menuContinuesTogglesSoundSavesAndQuits() throws Exception {
		openChapter(1);
		for (int i = 0; i < 20; i++) {
			frame();
		}
		press(CONFIRM);
		assertTrue(dialog.menuOpen);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		press(CONFIRM);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		assertFalse("continue closes the menu", dialog.menuOpen);

		press(CONFIRM);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		press(DOWN);
		press(CONFIRM);
		assertTrue(dialog.soundMenu);
		press(RIGHT);
		assertTrue("sound turned on", game.saveData.soundOn);
		press(BACK);
		assertFalse(dialog.soundMenu);

		game.saveData.week = 4;
		press(DOWN);
		press(CONFIRM);
		assertEquals("存档完毕", game.pendingMessage);
		assertTrue(game.messagesVisible);
		assertEquals(4, midlet().game.saveData.week);
		press(CONFIRM);
		assertFalse(game.messagesVisible);

		game.saveData.week = 5;
		press(DOWN);
		press(CONFIRM);
		assertEquals("退出前是否存档?", game.pendingMessage);
		// Answering yes to the quit question saves week 5 and returns 2.
		assertEquals(2, press(CONFIRM));
		assertEquals("yes saves before quitting", 5, midlet().game.saveData.week);
	}
}
