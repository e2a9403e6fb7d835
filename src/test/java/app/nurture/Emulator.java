/*
 * Brings MicroEmulator up once per JVM and hands each test a fresh nurturanceMID. The MIDlet is
 * either left idle for frame-by-frame driving or started and taken to the main menu on its own
 * thread. Keys go either through the running loop with real delays or straight into the
 * GameScreen. waitFor polls a condition with a deadline, and the record-store helpers clear or
 * read the save, which outlives each MIDlet.
 */
package app.nurture;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Brings MicroEmulator's default device up headless, with record stores in memory, so that tests
 * can create the program's classes and run its game loop.
 */
final class Emulator {
	/** Key codes of the default device and of the soft keys the game reads. */
	static final int CONFIRM = -22, BACK = -21, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;
	/**
	 * The last URL passed to platformRequest; the request is always refused.
	 */
	static String requestedUrl;
	static int destroyed;
	/**
	 * Set after the first setup; the emulator is never rebuilt.
	 */
	private static boolean up;

	/** A new MIDlet, as MicroEmulator would create it; the record stores live on between MIDlets. */
	static nurturanceMID midlet() {
		if (!up) {
			// Set before the emulator objects are created, so the J2SE device needs no display.
			System.setProperty("java.awt.headless", "true");
			// A destroyed MIDlet is only counted, so that the next test finds the emulator as it was.
			Common common = new Common(new EmulatorContext() {
				DisplayComponent displayComponent = new NoUiDisplayComponent();
				InputMethod inputMethod = new J2SEInputMethod();
				DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return Emulator.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					requestedUrl = url;
					return false;
				}
			}) {
				public void notifyDestroyed(MIDletContext context) {
					destroyed++;
				}
			};
			ArrayList args = new ArrayList();
			args.add("--rms");
			args.add("memory");
			common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			up = true;
		}
		// Each MIDlet gets a new context, registered and bound to this thread before its
		// constructor runs.
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.registerMIDletContext(context);
		nurturanceMID midlet = new nurturanceMID();
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}

	/** A new MIDlet over no save, its game reset and silent, for screens driven frame by frame. */
	static nurturanceMID newGame() {
		// The save is removed before construction so the new MIDlet finds none; resetDefaults then
		// sets the starting state.
		deleteSave();
		nurturanceMID midlet = midlet();
		midlet.game.saveData.resetDefaults();
		midlet.game.saveData.soundOn = false;
		return midlet;
	}

	/** Starts a new MIDlet as MicroEmulator does and takes it past the logo and title to the main menu. */
	static nurturanceMID toMainMenu() {
		final nurturanceMID midlet = midlet();
		midlet.startApp();
		final GameScreen game = midlet.game;
		waitFor("logo", () -> game.mainMenu.screen == 2);
		// FIRE leaves the logo, and CONFIRM leaves the title.
		press(game, FIRE);
		waitFor("title", () -> game.mainMenu.screen == 7);
		press(game, CONFIRM);
		waitForMainMenu(game);
		return midlet;
	}

	/** Waits until the main menu takes keys, after its first 20 frames. */
	static void waitForMainMenu(GameScreen game) {
		// Seeing startDelay above 0 first keeps the second wait from passing on a state from
		// before the delay began.
		waitFor("main menu", () -> game.state == 2 && game.mainMenu.screen == 5 && game.mainMenu.startDelay > 0);
		waitFor("main menu keys", () -> game.mainMenu.startDelay == 0);
	}

	/**
	 * Ends the game loop of a started MIDlet and waits until it has destroyed the MIDlet, so that
	 * the destruction does not reach the next test's MIDlet.
	 */
	static void stop(nurturanceMID midlet) {
		if (midlet != null && midlet.game != null && midlet.game.thread != null && midlet.game.thread.isAlive()) {
			// The count is read before stopping, so the wait needs a new destruction.
			int before = destroyed;
			midlet.game.running = false;
			waitFor("the MIDlet destroyed", () -> destroyed > before);
		}
	}

	/** A key held for a few frames of the running game loop. */
	static void press(GameScreen game, int keyCode) {
		game.keyPressed(keyCode);
		// 120 ms lets the loop see the key on several frames, and 40 ms after release separates it
		// from the next key.
		sleep(120);
		game.keyReleased(keyCode);
		sleep(40);
	}

	/** A key for a screen driven frame by frame, without the game loop. */
	static void key(GameScreen game, int keyCode) {
		// frameCount rises before the key, as the tests also raise it before each frame.
		game.frameCount++;
		game.keyPressed(keyCode);
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Polls every 20 ms and fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void deleteSave() {
		try {
			// This throws when no save exists yet, and that is ignored.
			RecordStore.deleteRecordStore("MET_NURT_RMS");
		} catch (Exception e) {
			// none yet
		}
	}

	static byte[] savedRecord() throws Exception {
		// Opened without creating it, so this throws when nothing was saved; record 1 holds the
		// save.
		RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
