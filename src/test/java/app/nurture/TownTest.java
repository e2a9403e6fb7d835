/*
 * Drives the town menu through key presses and render frames, and checks the price, pool and carry
 * limits of summoning, the code for leaving and the # shortcut to buying. summon opens the unit
 * list, steps down to the unit, confirms, raises the count with RIGHT presses and confirms the
 * purchase.
 */
package app.nurture;

import static app.nurture.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 13: the town. */
public class TownTest {
	nurturanceMID midlet;
	GameScreen game;
	TownMenu town;

	private void openTown() {
		midlet = newGame();
		game = midlet.game;
		town = new TownMenu(game);
	}

	private byte press(int keyCode) {
		key(game, keyCode);
		// Returns the frame's code; 6 means leaving for the map.
		return town.render();
	}

	private void summon(int unit, int count) {
		press(CONFIRM);
		for (int i = 0; i < unit; i++) {
			press(DOWN);
		}
		press(CONFIRM);
		for (int i = 0; i < count; i++) {
			press(RIGHT);
		}
		press(CONFIRM);
	}

	@Test
	public void summonPaysGoldAndSoulFromThePool() {
		openTown();
		summon(1, 3);
		// Unit 1 costs 50 gold and 4 soul each, so 3 of them take 150 and 12 and move 3 from the
		// pool of 30 to the army of 10.
		assertEquals(1000 - 3 * 50, game.saveData.money);
		assertEquals(100 - 3 * 4, game.saveData.soul);
		assertEquals(30 - 3, game.saveData.recruits[1]);
		assertEquals(10 + 3, game.saveData.soldiers[1]);
		assertEquals("back to the unit choice", 1, town.state);
		assertFalse(town.errorShown);
	}

	@Test
	public void summonIsRefusedWithoutGoldSoulOrRoom() {
		openTown();
		game.saveData.money = 59;
		summon(0, 3);
		assertEquals("金钱不足", town.message);
		// Each refusal is dismissed with confirm, and two backs return to the top menu before the
		// next try.
		press(CONFIRM);
		press(BACK);
		press(BACK);
		game.saveData.money = 1000;
		game.saveData.soul = 2;
		summon(0, 3);
		assertEquals("魂魄不足", town.message);
		press(CONFIRM);
		press(BACK);
		press(BACK);
		// 99 soldiers of unit 0 plus 2 would exceed what may be carried, and none of the three
		// refusals took any gold.
		game.saveData.soldiers[0] = 99;
		summon(0, 2);
		assertEquals("超过所能携带上限", town.message);
		assertEquals("nothing was paid", 1000, game.saveData.money);
		assertEquals(99, game.saveData.soldiers[0]);
	}

	@Test
	public void countStaysWithinThePoolAndLeavingReturnsToTheMap() {
		openTown();
		game.saveData.recruits[2] = 2;
		press(CONFIRM);
		press(DOWN);
		press(DOWN);
		press(CONFIRM);
		// With a pool of 2, the third RIGHT leaves the count at 2, and LEFT lowers it to 1.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, town.summonCount);
		press(LEFT);
		assertEquals(1, town.summonCount);
		// Two backs reach the top menu, whose second item leaves the town.
		press(BACK);
		press(BACK);
		press(DOWN);
		assertEquals(6, press(CONFIRM));
	}

	@Test
	public void poundOpensThePurchaseOfGoldAndSoul() {
		openTown();
		final Display display = Display.getDisplay(midlet);
		display.setCurrent(game);
		waitFor("the game shown", () -> display.getCurrent() == game);
		// # sets purchase option 1 and brings up the SMS canvas, whose animation is stopped at the
		// end of the test.
		press(POUND);
		assertEquals(1, midlet.purchaseOption);
		waitFor("the purchase screen", () -> display.getCurrent() == midlet.smsCanvas);
		midlet.smsCanvas.stopAnimation();
	}
}
