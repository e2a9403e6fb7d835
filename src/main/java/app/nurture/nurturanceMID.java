/*
 * Switches the display between the game, the purchase prompt and the closing credits, and pauses
 * and resumes the game together with its music. startSms records the current GameScreen and the
 * chosen option, then shows the prompt. The prompt later calls finishPurchase, which applies the
 * reward, returns to the game and drops the prompt. showSplash discards the game for the credits,
 * and when the credits end they call restart, which builds a new GameScreen and starts it as on
 * first launch. pauseApp saves the playing track and startApp replays it on resume.
 */
package app.nurture;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class nurturanceMID extends MIDlet {
	boolean firstStart;
	GameScreen game;
	SplashCanvas splash;
	SmsPromptCanvas smsCanvas;

	volatile boolean hidden = false;

	byte purchaseOption;
	boolean purchased;
	byte savedTrack = -1;

	public nurturanceMID() {
		firstStart = true;
		purchased = false;
		game = new GameScreen(this);
	}

	public final void restart() {
		firstStart = true;
		game = null;
		game = new GameScreen(this);
		startApp();
		splash = null;
	}

	public final void showSplash() {
		if (game != null && game.music != null) game.music.stopAll();
		game.stop();
		game = null;
		smsCanvas = null;
		splash = new SplashCanvas(this);
		Display display = Display.getDisplay(this);
		display.setCurrent(splash);
	}

	public final void finishPurchase() {
		if (smsCanvas.state == 3 || smsCanvas.state == 1) {
			switch (purchaseOption) {
				case 0:
					// Option 0 sets the first five cleared flags and clears the sixth, clears six
					// unlocked flags, raises the first three player units to level 10, sets every
					// player unit's hp to 100 and sets every enemy unit's hp to 0.
					for (int i = 0; i < 6; i++) {
						game.saveData.clearedFlags[i] = true;
					}
					game.saveData.clearedFlags[5] = false;
					for (int i = 0; i < 6; i++) {
						game.saveData.unlockedFlags[i] = false;
					}
					game.battleScreen.playerUnits[0].level = 10;
					game.battleScreen.playerUnits[1].level = 10;
					game.battleScreen.playerUnits[2].level = 10;
					for (int i = 0; i < game.battleScreen.playerUnits.length; i++) {
						game.battleScreen.playerUnits[i].hp = 100;
					}
					for (int i = 0; i < game.battleScreen.enemyUnits.length; i++) {
						game.battleScreen.enemyUnits[i].hp = 0;
					}
					purchased = true;
					break;

				case 1:
					// Option 1 adds 50 to soul and 500 to money.
					game.saveData.soul += 50;
					game.saveData.money += 500;
					purchased = true;
					break;
			}
		} else if (smsCanvas.state == 2) {
			purchased = false;
		}
		smsCanvas.stopAnimation();
		Display.getDisplay(this).setCurrent(game);

		if (purchaseOption != 0) {
			game.music.stopAll();
			game.music.play((byte)0);
		}

		game.showNotify();
		smsCanvas = null;
		purchaseOption--;
	}

	protected void destroyApp(boolean unconditional) {
		// The credits run without a game.
		if (game != null) game.stop();
	}

	public final void quit() {
		if (game != null && game.music != null) game.music.stopAll();
		destroyApp(false);
		game = null;
		splash = null;
		smsCanvas = null;
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (game == null) return;
		savedTrack = game.music.currentTrack;
		game.hideNotify();
	}

	public final void startSms(byte purchaseOption) {
		Display display = Display.getDisplay(this);
		game = (GameScreen)display.getCurrent();
		this.purchaseOption = purchaseOption;
		smsCanvas = new SmsPromptCanvas(this, "PIYXB,30,10046,13", "4321");
		smsCanvas.showState((byte)0);
		smsCanvas.startAnimation();
		display.setCurrent(smsCanvas);
	}

	protected void startApp() {
		if (game == null) return;
		Display.getDisplay(this).setCurrent(game);
		hidden = false;
		// firstStart tells a fresh start from a resume. Only a resume replays the saved track and
		// calls showNotify.
		if (firstStart) {
			game.start();
			firstStart = false;
		} else {
			if (savedTrack != -1) {
				game.music.stopAll();
				game.music.play(savedTrack);
				savedTrack = -1;
			}
			game.showNotify();
		}
	}

}
