/*
 * Checks the rules that the screens rely on: the byte layout of the saved record, the mapping of
 * key codes to mask bits and how bits are consumed, and line wrapping. The save tests write
 * through one midlet's SaveManager and read the values back through a fresh midlet's save data, or
 * through the raw record.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: the save layout, key masks, text wrapping. */
public class RulesTest {
	@Test
	public void saveWritesThe89ByteLayoutThatLoadReadsBack() throws Exception {
		deleteSave();
		SaveManager save = midlet().game.saveData;
		save.resetDefaults();
		save.money = 300;
		save.soul = -2;
		save.heroX = 12;
		save.heroY = 3;
		save.soldiers[2] = 77;
		save.buildingStates[1] = 1;
		save.lastSlot = 9;
		save.save();
		byte[] record = savedRecord();
		// Three header bytes come first, then little-endian ints from byte 3. Money is the sixth
		// int, at 3 + 5 × 4 = 23, and 300 is 0x012C, so byte 23 holds 44 and byte 24 holds 1.
		assertEquals("money, the sixth int, little-endian", 44, record[23]);
		assertEquals(1, record[24]);
		// The 12 ints end at byte 50, so heroX is at 51 and heroY at 52. Eight more ints fill
		// bytes 53 to 84, buildingStates start at 85, and lastSlot is byte 88, the last of 89.
		assertEquals("heroX is one byte after the 12 ints", 12, record[51]);
		assertEquals(3, record[52]);
		assertEquals("buildingStates after the 8 ints that follow", 1, record[86]);
		assertEquals(9, record[88]);

		SaveManager next = midlet().game.saveData;
		assertEquals(300, next.money);
		assertEquals(-2, next.soul);
		assertEquals(12, next.heroX);
		assertEquals(77, next.soldiers[2]);
		assertEquals(1, next.buildingStates[1]);
		assertEquals(9, next.lastSlot);
	}

	@Test
	public void aRecordTooShortForTheLayoutIsDeleted() throws Exception {
		deleteSave();
		// A 10-byte record is too short for the layout, and building a midlet removes the whole
		// store, so opening it without create must throw.
		RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", true);
		store.addRecord(new byte[10], 0, 10);
		store.closeRecordStore();
		SaveManager save = midlet().game.saveData;
		try {
			RecordStore.openRecordStore("MET_NURT_RMS", false);
			fail("the short save should be gone");
		} catch (Exception e) {
			// deleted
		}
		save.save();
		// The record that a new save writes is 4096 bytes long.
		assertEquals("a later save writes the whole layout", 4096, savedRecord().length);
	}

	@Test
	public void keysMapToTheirMaskBitsAndAreConsumedOnce() {
		GameScreen game = midlet().game;
		// Each pair is a key code and its mask bit: the digits 5 and 0 use their own digit, * uses
		// 15 and # 16, up, left, fire, right and down use 10 to 14, and confirm and back use 17
		// and 18.
		int[][] codes = { { CONFIRM, 17 }, { BACK, 18 }, { 53, 5 }, { 48, 0 }, { POUND, 16 }, { 42, 15 }, { UP, 10 }, { LEFT, 11 }, { FIRE, 12 }, { RIGHT, 13 }, { DOWN, 14 } };
		for (int i = 0; i < codes.length; i++) {
			game.resetInput();
			key(game, codes[i][0]);
			assertEquals("key " + codes[i][0], 1 << codes[i][1], game.keyMask);
		}
		game.resetInput();
		key(game, 100);
		assertEquals("an unknown key sets nothing", 0, game.keyMask);

		key(game, CONFIRM);
		key(game, BACK);
		// consumeKey needs every bit of its mask. With false it leaves the bit set; with true it
		// clears it.
		assertFalse("every bit of the mask is needed", game.consumeKey((1 << 17) | (1 << 16), true));
		assertTrue(game.consumeKey(1 << 17, false));
		assertTrue("not cleared", game.consumeKey(1 << 17, true));
		assertFalse("cleared", game.consumeKey(1 << 17, true));
		game.keyReleased(BACK);
		assertEquals(0, game.keyMask);

		// Once bit 5 is consumed, pressing 5 again without a release sets nothing.
		game.keyPressed(53);
		game.consumeKey(1 << 5, true);
		game.keyPressed(53);
		assertEquals("the same key twice in one frame counts once", 0, game.keyMask);
	}

	@Test
	public void textWrapsAfterASeparatorOrAtTheWidth() {
		midlet();
		// The width fits exactly "aaaa bbbb". The first line breaks after the last space that fits
		// and keeps that space. Text without separators is cut where it stops fitting, and a
		// newline always breaks.
		int width = GameData.font.stringWidth("aaaa bbbb");
		Vector lines = DrawUtil.wrapLines("aaaa bbbb cccc", GameData.font, width, " ,");
		assertEquals("breaks after the last separator that fits", "aaaa ", lines.elementAt(0));
		assertEquals("bbbb cccc", lines.elementAt(1));
		lines = DrawUtil.wrapLines("aaaabbbbcccc", GameData.font, width, " ,");
		assertEquals("no separator: as much as fits", "aaaabbbb", lines.elementAt(0));
		lines = DrawUtil.wrapLines("ab\ncd", GameData.font, width, " ,");
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd", lines.elementAt(1));
	}
}
