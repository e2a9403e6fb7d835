/*
 * Runs the title sequence and main menu as a state machine that advances one frame per update()
 * call. update() applies any pending nextState through setState, and most screens then run
 * initScreen on their first frame. render() then draws the screen and, when no overlay is up, lets
 * handleInput() read keys. handleInput returns 100 to leave a screen; update maps that to the next
 * screen and calls resetScreen to drop images and decide whether the music stops. update returns 1
 * to stay here, or another code for the caller on leaving the splash, new game, continue or exit.
 */
package app.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu {
	/**
	 * Current screen code; prevState keeps the one before it so the menu can tell whether it came
	 * back from a sub-screen.
	 */
	public byte state;
	public byte prevState;
	/**
	 * 1 means stay on the current screen; for one frame it also holds handleInput's result, where
	 * 100 means the screen asked to leave.
	 */
	public byte nextState; // 返回的下一个状态
	/**
	 * Fill color drawn over the whole screen each frame; resetScreen sets it to 0 and the logo and
	 * prompt screens set their own.
	 */
	int bgColor;
	Game game;
	/**
	 * Frame countdown for the logo and prompt screens, decremented once per handled frame.
	 */
	int timer;
	// 图片
	Image logoImage; // 标志图片
	Image startImage; // 开始图片
	/**
	 * Set by setState and cleared by initScreen, so a screen loads its resources only on its first
	 * frame.
	 */
	private boolean needsInit;
	/**
	 * Counts 21 down to 0 while the menu items slide in; menu keys are ignored until it reaches 0.
	 */
	int slideTimer;
	/**
	 * Index into menuItems of the highlighted entry, kept in 0..6 by the modulo-7 steps in
	 * handleInput.
	 */
	int selected;
	final String[] menuItems = { "开始游戏", "继续游戏", "关于", "帮助", "设置",
			"更多游戏", "退出" };
	int visibleLines; // 一次显示的行数
	Vector lines; // 显示的文本行
	int scrollIndex;
	/**
	 * Set true when continue loads a save and false when a new game starts; this class never reads
	 * it.
	 */
	boolean loadedSave; // 读取过记录

	/**
	 * Starting with nextState 2 makes the first update switch to the first logo screen.
	 */
	public MainMenu(Game g) {
		game = g;

		nextState = 2;
		loadedSave = false;
	}

	/**
	 * Commits a screen change: it flags the screen for init, records the old screen and puts
	 * nextState back to 1 so the switch happens once; game.resetKeys() gives the new screen a
	 * fresh key state.
	 */
	public final void setState(byte s) {
		needsInit = true;
		prevState = state;
		state = s;

		nextState = 1;
		game.resetKeys();
	}

	/**
	 * Drops both image references and requests a collection before the next screen loads its own
	 * images.
	 */
	private void releaseImages() {
		logoImage = null;
		startImage = null;

		System.gc();
	}

	/**
	 * Returns 100 to leave the current screen or 1 to stay; it is called only from render, and
	 * only when game.overlayCount is 0.
	 */
	private byte handleInput() {
		// 重新开始的确认对话框
		if (state == 5 && game.confirmShown) {
			if (game.keyPressed(131072, true)) {
				game.record.reset();
				game.record.save();
				game.confirmShown = false;
				game.setSoftKeys("", "");
				return 100;
			} else if (game.keyPressed(262144, true)) {
				game.confirmShown = false;
				game.setSoftKeys("", "");
			}
			return 1;
		}
		switch (state) {
		case 2:
		case 3:
		case 4:
			// Keys can skip the screen while the timer counts; e.g. timer 45 gives 45 skippable
			// frames, and the 46th call returns 100 without a key.
			if (timer > 0) {
				timer--;
				if (game.keyPressed(4096, true)
						|| game.keyPressed(32, true)) {
					return 100;
				}
			} else {
				return 100;
			}
			break;
		case 5:
			// No keys are read during the slide-in, so the cursor cannot reach items not yet
			// drawn.
			if (slideTimer > 0) {
				if ((--slideTimer) < 0) {
					slideTimer = 0;
				}
			} else {
				// 确定
				if (game.keyPressed(131072, true)
						|| game.keyPressed(4096, true)
						|| game.keyPressed(32, true)) {
					return 100;
				// 下一项
				} else if (game.keyPressed(16384, true)
						|| game.keyPressed(256, true)
						|| game.keyPressed(8192, true)
						|| game.keyPressed(64, true)) {
					selected = (selected + 1) % 7;
				// 上一项
				} else if (game.keyPressed(1024, true)
						|| game.keyPressed(4, true)
						|| game.keyPressed(2048, true)
						|| game.keyPressed(16, true)) {
					// Adding 6 mod 7 steps back one place with wrap-around: 0 goes to 6 and 3 to
					// 2, just as the forward step wraps 6 to 0.
					selected = (selected + 6) % 7;
				}
			}
			break;
		case 8:
		case 6:
			// 向上滚动
			if (game.keyPressed(1024, true)
					|| game.keyPressed(4, true)) {
				if (scrollIndex > 0) {
					scrollIndex--;
				}
			// 向下滚动
			} else if (game.keyPressed(16384, true)
					|| game.keyPressed(256, true)) {
				// Scrolling stops once the last line is in view, so render's elementAt(i +
				// scrollIndex) stays inside lines; e.g. 10 lines with 8 visible allow scrollIndex
				// 0..2.
				if (scrollIndex + visibleLines < lines.size()) {
					scrollIndex++;
				}

			} else if ((game.keyPressed(131072, true))
					|| game.keyPressed(4096, true)
					|| game.keyPressed(32, true)) {
				return 100;
			}
			break;
		case 7:
			if (timer > 0) {
				timer--;
			}
			// The confirm keys work even while the timer runs; the timer only delays the prompt
			// that render draws.
			if ((game.keyPressed(131072, true))
					|| game.keyPressed(4096, true)
					|| game.keyPressed(32, true)) {
				return 100;
			}
			break;
		case 9:
			// Up and down are consumed here so they cannot reach the branches below; only left and
			// right toggle the sound.
			if ((game.keyPressed(1024, true))
					|| game.keyPressed(4, true)
					|| game.keyPressed(16384, true)
					|| game.keyPressed(256, true)) {
				// 上下键不切换声音
			} else if (game.keyPressed(2048, true)
					|| game.keyPressed(8192, true)
					|| game.keyPressed(16, true)
					|| game.keyPressed(64, true)) {
				game.record.soundOn = !game.record.soundOn;
				// Turning sound on restarts track 0 at once; update would also restart it on the
				// next frame if it had stopped.
				if (game.record.soundOn) {
					game.sound.stop();
					game.sound.play((byte) 0);
				} else {
					game.sound.stop();
				}
			} else if ((game.keyPressed(131072, true))
					|| game.keyPressed(4096, true)
					|| game.keyPressed(32, true)) {
				// The sound choice is saved only when leaving with a confirm key.
				game.record.save();
				return 100;
			}

			break;
		}
		return 1;
	}

	/**
	 * Loads what the given screen needs and sets its timers; an image that fails to load is
	 * silently left unset.
	 */
	private void initScreen(byte screen) {
		switch (screen) {
		case 2:
			bgColor = 16777215;
			timer = 45;
			try {
				logoImage = Image.createImage("/res/logoMET.png");
			} catch (IOException e) {

			}
			break;
		case 3:
			bgColor = 16777215;
			timer = 20;
			try {
				logoImage = Image.createImage("/res/logoMET.png");
			} catch (IOException e) {
			}
			break;
		case 4:
			bgColor = 16777215;
			timer = 20;
			try {
				logoImage = Image.createImage("/res/logoMET.png");
			} catch (IOException e) {

			}
			break;
		case 5:
			// 21 frames at 3 frames per item adds one item every 3 frames until all 7 are shown.
			slideTimer = 7 * 3;
			try {
				startImage = Image.createImage("/res/start.png");
			} catch (IOException e) {

			}
			break;
		case 6:
			lines = new Vector();
			lines.addElement("内容提供：");
			lines.addElement("    示例娱乐互动");
			lines.addElement("    工作室");
			lines.addElement("公司网址：");
			lines.addElement("    www.demo.example");
			lines.addElement("客服电话：");
			lines.addElement("    000-00000000");
			lines.addElement("客服E-mail：");
			lines.addElement("    support@demo.example");
			lines.addElement("游戏发送短信资费为每条1.5元");
			// Rows that fit below the title after 36 pixels are reserved; e.g. screenHeight 208
			// and lineHeight 16 give (208 - 36) / 16 = 10 rows.
			visibleLines = (GameConfig.screenHeight - 36) / GameConfig.lineHeight;
			scrollIndex = 0;

			try {
				Image.createImage("/res/arrow.png");
			} catch (IOException e) {
			}
			break;
		case 7:
			bgColor = 16777215;
			timer = 35;
			try {
				logoImage = Image.createImage("/res/start.png");
			} catch (IOException e) {

			}
			break;
		case 8:
			lines = new Vector();
			lines.addElement("按键帮助：");
			lines.addElement("上-下-左-右：");
			lines.addElement("-控制光标移动-");
			lines.addElement("左软键：");
			lines.addElement("-选择或者确定-");
			lines.addElement("右软键：");
			lines.addElement("-取消或者继续对话-");
			lines.addElement("数字键2,4,6,8：");
			lines.addElement("-控制光标移动-");
			lines.addElement("数字键5：");
			lines.addElement("-选择或者确定-");
			visibleLines = (GameConfig.screenHeight - 36) / GameConfig.lineHeight;
			scrollIndex = 0;

			try {
				Image.createImage("/res/arrow.png");
			} catch (IOException e) {
			}
			break;
		}
		// Cleared for every screen code, including codes with no case here.
		needsInit = false;
	}

	// 在exit属性为true的情况下会清空当前的图像资源
	public final void resetScreen(boolean exit, int selectedIndex) {
		// Music keeps playing only when the pending screen is the menu or one of its sub-screens
		// (5, 6, 8, 9). Callers therefore set nextState before calling this, and leaving the logo
		// screens stops the music.
		if (nextState != 6
				&& nextState != 8
				&& nextState != 9 && nextState != 5) {
			game.sound.stop();
		}
		if (exit) {
			releaseImages();
		}

		// A non-negative index puts the cursor back on the item that opened the sub-screen; -1
		// leaves it unchanged.
		if (selectedIndex >= 0) {
			selected = selectedIndex;
		}

		bgColor = 0x00000000;
	}

	/**
	 * Draws one frame as a background fill plus the centered logo if one is loaded, then the
	 * screen's own content. It returns 1 while an overlay is active and otherwise returns
	 * handleInput's result.
	 */
	private byte render() {
		game.graphics.setColor(bgColor);
		game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (logoImage != null) {
			game.graphics.drawImage(logoImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		int num;
		switch (state) {
		case 5:

			game.graphics.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (game.overlayCount == 0) {
				// 菜单项逐条滑出
				num = (7 * 3 - slideTimer) / 3;
				System.out.println("menuMoveFlag" + slideTimer + "\n");
				if (num > 0) {
					// The width fits one four-character item plus margins; the height grows with
					// num, so the panel opens downward as items appear.
					int panelWidth = GameConfig.font.stringWidth("开始游戏") + 6
							+ GameConfig.panelPadding[2]
							+ GameConfig.panelPadding[3];
					int panelHeight = GameConfig.panelPadding[0]
							+ GameConfig.panelPadding[1] + num
							* GameConfig.lineHeight;
					game.drawPanel(game.graphics, (GameConfig.screenWidth - panelWidth) / 2, 54, panelWidth, panelHeight);
					int startItemY = 54 + GameConfig.panelPadding[0];

					System.out.println("num" + num + "\n");
					for (int i = 0; i < num; i++) {
						// The highlight appears only after the slide-in ends, and item 5 is always
						// drawn in its own color, overriding it.
						if (slideTimer == 0 && selected == i) {
							game.graphics.setColor(0xE7E95D);
						} else {
							game.graphics.setColor(0xFFFFFF);
						}
						if (i == 5) {
							game.graphics.setColor(0xFF0000);
						}
						game.graphics.drawString(menuItems[i],
								GameConfig.screenWidth >> 1,
								startItemY + i * GameConfig.lineHeight,
								Graphics.HCENTER | Graphics.TOP);
					}
					// 选择箭头，左右晃动
					if (game.overlayCount == 0 && slideTimer <= 0) {
						// (frameCount / 3) % 2 * 2 shifts the arrow 0 or 2 pixels left,
						// alternating every 3 frames; vertically it is centered in the selected
						// row.
						game.graphics
								.drawImage(
										game.arrowImage,
										(GameConfig.screenWidth - panelWidth) / 2
												- game.arrowImage.getWidth()
												- (int) (game.frameCount / 3L) % 2
												* 2,
										startItemY
												+ selected
												* GameConfig.lineHeight
												+ ((GameConfig.lineHeight - game.arrowImage
														.getHeight()) / 2),
										Graphics.TOP | Graphics.LEFT);
					}

				}
			}

			break;
		case 7:
			// The prompt appears only after the timer runs out, though handleInput accepts the
			// confirm keys earlier.
			if (timer <= 0) {
				TextDraw.drawOutlined(game.graphics, 12504061,
						408057, "按确定键继续...",
						GameConfig.screenWidth >> 1, GameConfig.screenHeight - 26,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		case 6:
			game.graphics.setColor(0xFFFFFF);
			game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			TextDraw.drawOutlined(game.graphics, 12504061,
					408057, "关 于", GameConfig.screenWidth >> 1, 5, Graphics.HCENTER
							| Graphics.TOP);
			num = 0;
			// Draws at most visibleLines rows starting at scrollIndex, or every line when there
			// are fewer.
			num = lines.size() < visibleLines ? lines.size()
					: visibleLines;
			game.graphics.setColor(0x000000);
			for (int i = 0; i < num; i++) {
				String line = (String) lines.elementAt(i + scrollIndex);
				game.graphics.drawString(line, 5, 24
						+ i * GameConfig.lineHeight,
						Graphics.LEFT | Graphics.TOP);
			}

			lines.size();
			break;
		case 8:
			game.graphics.setColor(0xFFFFFF);
			game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			TextDraw.drawOutlined(game.graphics, 12504061,
					408057, "帮 助", GameConfig.screenWidth >> 1, 5, Graphics.HCENTER
							| Graphics.TOP);
			num = 0;
			num = lines.size() < visibleLines ? lines.size()
					: visibleLines;
			game.graphics.setColor(0x000000);
			for (int i = 0; i < num; i++) {
				String line = (String) lines.elementAt(i + scrollIndex);
				game.graphics.drawString(line, 5, 24
						+ i * GameConfig.lineHeight,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 9:
			game.graphics.setColor(0xFFFFFF);
			game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

			// 绘制标题
			TextDraw.drawOutlined(game.graphics, 12504061,
					408057, "设 置", GameConfig.screenWidth >> 1, 5, Graphics.HCENTER
							| Graphics.TOP);
			game.graphics.setColor(0x000000);
			game.graphics
					.drawString(
							"声音设置: < " + (game.record.soundOn ? "开" : "关") + " > ",
							GameConfig.screenWidth >> 1, 80, Graphics.HCENTER | Graphics.BOTTOM);
			break;
		}
		if (game.overlayCount > 0) {
			return 1;
		} else {
			return handleInput();
		}
	}

	/**
	 * Advances the menu by one frame. It returns 2 when the prompt screen hands over to the menu,
	 * 10 for a new game, 6 after loading a save, 5 for exit and 1 otherwise.
	 */
	public final byte update() {
		// Track 0 loops on every screen except codes 0, 2, 3 and 4, restarting whenever sound is
		// on and it has stopped.
		if (game.record.soundOn && state != 0 && state != 2
				&& state != 4 && state != 3) {
			if (!game.sound.isPlaying((byte) 0)) {
				game.sound.stop();
				game.sound.play((byte) 0);
			}
			
		}
		// A switch requested on the previous frame takes effect here, before this frame's init and
		// drawing.
		if (nextState != 1) {
			setState(nextState);
		}
		switch (state) {
		case 2:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "");
			}
			nextState = render();
			// 100 from render means leave: go to screen 7 and free the logo.
			if (nextState == 100) {
				nextState = 7;
				resetScreen(true, -1);
			}
			break;
		case 3:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "");
			}
			nextState = render();
			if (nextState == 100) {
				nextState = 7;
				resetScreen(true, -1);
			}
			break;
		case 4:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "");
			}
			nextState = render();
			if (nextState == 100) {
				nextState = 7;
				resetScreen(true, -1);
			}
			break;
		case 5:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "");
				// Returning from about, settings or help keeps the cursor that resetScreen
				// restored; otherwise it starts on continue when a save exists, else on start
				// game.
				if (prevState == 6
						|| prevState == 9
						|| prevState == 8) {
					// 返回选择位置不变
				} else {
					selected = game.record.hasSave ? 1 : 0;
				}

			}
			// 绘制主菜单
			nextState = render();
			// nextState goes back to 1 first, so returning a code to the caller does not also
			// trigger a screen switch.
			if (nextState == 100) {
				nextState = 1;
				switch (selected) {
				case 0: // 开始游戏
					nextState = 1;
					if (game.record.hasSave) {
						// With a save present the menu stays up behind the confirmation, and
						// handleInput answers it on later frames.
						game.confirmShown = true;
						game.confirmText = "已经有游戏记录了，如果开始新游原来数据将被清除，您确认要重新开始吗？";
						game.setSoftKeys("否", "是");
						return 1;
					} else {
						// A new game resets the record and saves it with hasSave true before
						// returning 10, so a later continue finds a save.
						loadedSave = false;
						game.record.reset();
						game.record.hasSave = true;
						game.record.save();
						return 10;
					}
				case 1: // 继续游戏
					nextState = 1;
					if (game.record.hasSave) {
						game.record.load();
						loadedSave = true;
						return 6;
					} else {
						// 没有记录时开始新游戏
						loadedSave = false;
						game.record.reset();
						game.record.hasSave = true;
						game.record.save();
						return 10;
					}
				case 2: // 关于

					nextState = 6;
					break;
				case 3: // 帮助
					nextState = 8;
					break;
				case 4: // 设置
					nextState = 9;
					break;
				case 5: // 更多游戏
					nextState = 10;
					break;
				case 6: // 退出
					nextState = 1;
					return 5;
				}

			}
			break;
		case 7:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "");
			}

			nextState = render();
			if (nextState == 100) {
				nextState = 5;
				resetScreen(true, -1);
				// Returns 2 in the same frame that schedules the menu, which is entered on the
				// next update.
				return 2;
			}
			break;
		case 8:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "确认");
			}
			nextState = render();
			if (nextState == 100) {
				// 从帮助界面返回
				nextState = 5;
				// Index 3 puts the cursor back on the help item.
				resetScreen(true, 3);
			}
			break;
		case 6:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "确认");
			}
			nextState = render();
			if (nextState == 100) {
				// 从关于界面返回
				nextState = 5;
				// Index 2 puts the cursor back on the about item.
				resetScreen(true, 2);
			}
			break;
		case 9:
			if (needsInit) {
				initScreen(state);
				game.setSoftKeys("", "确认");

				// Cleared on entry; resetScreen restores 4 on exit, so the menu cursor returns to
				// settings.
				selected = 0;
			}
			nextState = render();
			if (nextState == 100) {
				// 从设置界面返回
				nextState = 5;
				resetScreen(true, 4);
			}
			break;

		case 10: // 更多游戏
			// A failed page request is ignored, and either way the menu comes back on the next
			// update.
			try {
				((MIDlet) game.midlet)
						.platformRequest("http://wap.games.example/gameIndex.asp");
			} catch (ConnectionNotFoundException e) {

			}
			nextState = 5;
			break;
		}
		return 1;
	}
}
