/*
 * Works the SMS purchase canvas through its commands against the sms connection class under stubs,
 * which refuses every send until a test sets it to accept, and checks what gold and soul each
 * outcome grants. Sends run on a thread of their own, so the tests wait on screenState: 0 for the
 * offer, 1 for the failure and 2 for the success. The last test pauses and resumes the midlet in
 * the dialog and battle states.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/** Job 15: the SMS purchase screen against the billing stand-in; job 17: pause and resume. */
public class PurchaseTest {
	nurturanceMID midlet;
	GameScreen game;
	Display display;

	@After
	public void refuseAgain() {
		org.microemu.cldc.sms.Connection.setAccepting(false);
	}

	private SmsPromptCanvas offer(int option) {
		midlet = newGame();
		game = midlet.game;
		// The game is made current and awaited first, so the test can then see the purchase canvas
		// replace it and later see the game come back.
		display = Display.getDisplay(midlet);
		display.setCurrent(game);
		waitFor("the game shown", () -> display.getCurrent() == game);
		midlet.startSms((byte) option);
		SmsPromptCanvas sms = midlet.smsCanvas;
		waitFor("the offer shown", () -> display.getCurrent() == sms);
		return sms;
	}

	@Test
	public void unpaidSendEndsOnTheFailureScreenAndDecliningGrantsNothing() {
		final SmsPromptCanvas sms = offer(1);
		assertEquals(0, sms.screenState);
		sms.commandAction(sms.okCommand, sms);
		waitFor("the refusal", () -> sms.screenState == 1);
		assertEquals("重试", sms.okCommand.getLabel());
		assertEquals("返回", sms.cancelCommand.getLabel());
		sms.commandAction(sms.okCommand, sms);
		// Waits until the retry's send thread has finished, so the cancel below cannot overlap
		// with it.
		waitFor("refused again", () -> sms.screenState == 1 && sms.sendThread != null && !sms.sendThread.isAlive());
		// Cancel on the failure screen returns to the offer, and cancel on the offer closes it
		// without granting anything.
		sms.commandAction(sms.cancelCommand, sms);
		assertEquals("back to the offer", 0, sms.screenState);
		sms.commandAction(sms.cancelCommand, sms);
		waitFor("the game again", () -> display.getCurrent() == game);
		assertEquals(1000, game.saveData.money);
		assertEquals(100, game.saveData.soul);
		assertFalse(midlet.purchased);
		assertNull(midlet.smsCanvas);
	}

	@Test
	public void anAcceptedPurchaseAddsGoldAndSoul() {
		final SmsPromptCanvas sms = offer(1);
		org.microemu.cldc.sms.Connection.setAccepting(true);
		sms.commandAction(sms.okCommand, sms);
		waitFor("success", () -> sms.screenState == 2);
		// Ok on the success screen grants option 1's 500 gold and 50 soul and sets purchased.
		sms.commandAction(sms.okCommand, sms);
		assertEquals(1500, game.saveData.money);
		assertEquals(150, game.saveData.soul);
		assertTrue(midlet.purchased);
	}

	@Test
	public void pauseStopsTheMusicAndHoldsTheDialogAndBattleResumeRestartsTheTrack() {
		midlet = newGame();
		game = midlet.game;
		midlet.firstStart = false;
		game.pendingDialog = 5;
		game.pendingChapter = 1;
		game.dialogScreen = new DialogScreen(game);
		game.state = 3;
		game.music.currentTrack = 2;
		// Pausing in state 3 stops the music, which sets currentTrack to -1, and holds the dialog
		// in its open menu.
		midlet.pauseApp();
		assertEquals("music stopped", -1, game.music.currentTrack);
		assertTrue("dialog held in its menu", game.dialogScreen.menuOpen);
		assertTrue(midlet.hidden);
		midlet.startApp();
		assertEquals("the track was restarted", -1, midlet.savedTrack);
		assertFalse(midlet.hidden);

		// The battle is built over a map with an enemy type. Pausing in state 8 pauses the battle,
		// and after the resume it stays paused until tick reads a confirm.
		game.mapScreen = new MapScreen(game);
		game.mapScreen.enemyType = 3;
		game.battleScreen = new BattleScreen(game);
		game.state = 8;
		midlet.pauseApp();
		assertTrue("battle paused", game.battleScreen.paused);
		midlet.startApp();
		sleep(300);
		key(game, CONFIRM);
		game.battleScreen.tick();
		assertFalse(game.battleScreen.paused);
	}
}
