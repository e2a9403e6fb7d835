/*
 * Drives the app lifecycle around a Game canvas: startApp shows it and runs initGame on a first
 * start, otherwise restores the map mode saved by pauseApp and resumes. openDialog swaps in an
 * SmsCanvas and remembers menuAction; finishDialog then applies that action's reward when the
 * canvas state is 1 or 3 and returns to the game. showSplashScreen disposes the game for a
 * SplashCanvas, whose end calls restart to build a fresh Game and start over.
 */
package app.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class nurturanceMID extends MIDlet
{
	Game game;

	SmsCanvas form;
	boolean firstStart = true;
	boolean rewarded = false;

	boolean paused = false;

	byte menuAction;

	SplashCanvas splash;

	/**
	 * Map mode saved on pause; -1 means nothing to restore.
	 */
	byte savedAction = -1;

	public nurturanceMID()
	{
		game = new Game(this);
	}

	public final void restart()
	{
		// Set first so startApp runs initGame on the new Game.
		firstStart = true;
		game = new Game(this);
		startApp();
		splash = null;
	}

	public final void showSplashScreen()
	{
		if (game != null && game.mapScreen != null)
			game.mapScreen.release();
		game.dispose();
		game = null;
		form = null;
		splash = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(splash);
	}

	public final void finishDialog()
	{
		if (form.state == 3 || form.state == 1)
		{
			switch (menuAction)
			{
			case 0:
				// Action 0 sets the first five of six unlock flags, clears all recruit flags,
				// gives three units 10 each, heals every unit to 100 and sets every monster's hp
				// to 0.
				for (int i = 0; i < 6; i++)
				{
					game.player.unlocked[i] = true;
				}
				game.player.unlocked[5] = false;
				for (int i = 0; i < 6; i++)
				{
					game.player.recruited[i] = false;
				}
				game.world.units[0].amount = 10;
				game.world.units[1].amount = 10;
				game.world.units[2].amount = 10;
				for (int i = 0; i < game.world.units.length; i++)
				{
					game.world.units[i].hp = 100;
				}
				for (int i = 0; i < game.world.monsters.length; i++)
				{
					game.world.monsters[i].hp = 0;
				}
				rewarded = true;
				break;
			case 1:
				game.player.soul += 50;
				game.player.gold += 500;
				rewarded = true;
				break;
			default:
				break;

			}
			form.stopAnimation();

			Display.getDisplay(this).setCurrent(game);
			game.showNotify();
		} else if (form.state == 2)
		{
			rewarded = false;
			form.stopAnimation();
			Display.getDisplay(this).setCurrent(game);
			game.showNotify();
		}
		// For action 1 the map mode resets to 0 whatever the dialog result.
		if (menuAction == 1)
		{
			game.mapScreen.release();
			game.mapScreen.setMode((byte) 0);
		}
		form = null;
	}

	protected void destroyApp(boolean unconditional)
	{
		// The splash screen runs without a game.
		if (game != null)
			game.dispose();
	}

	public final void quit()
	{
		if (game != null && game.mapScreen != null)
			game.mapScreen.release();
		destroyApp(false);
		game = null;
		splash = null;
		form = null;
		notifyDestroyed();
	}

	protected void pauseApp()
	{
		if (game == null)
			return;
		savedAction = game.mapScreen.mode;
		game.hideNotify();
	}

	public final void openDialog(byte action)
	{
		Display d = Display.getDisplay(this);
		// The cast needs the game canvas to be current when the dialog opens.
		game = (Game) d.getCurrent();
		menuAction = action;
		form = new SmsCanvas(this, "PIYXB,30,10046,36", "4321");
		form.setState((byte) 0);
		form.startAnimation();
		d.setCurrent(form);
	}

	protected void startApp()
	{
		// No game exists while the splash shows, so nothing is started then.
		if (game == null)
			return;
		Display d = Display.getDisplay(this);
		d.setCurrent(game);
		paused = false;
		if (firstStart)
		{
			game.initGame();
			firstStart = false;
		} else
		{
			if (savedAction != -1)
			{
				game.mapScreen.release();
				game.mapScreen.setMode(savedAction);
				savedAction = -1;
			}
			game.showNotify();
		}
	}
}
