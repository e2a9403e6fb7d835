/*
 * Runs the mercenary shop screen. Each update keeps music track 0 playing, draws the menu, then
 * reads keys and returns 1 to stay or 3 after setting game.scene to leave. Mode 0 is a two-entry
 * main menu and mode 1 a scrolling list of unlocked unit types. Picking a unit opens a game
 * dialog, and while game.dialogShown is set every key goes to that dialog. Hiring writes into
 * game.player.money and game.player.hired.
 */
package app.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 雇佣兵选择菜单
 */
public final class RecruitMenu {

	/**
	 * 游戏变量
	 */
	Game game;

	/**
	 * 菜单选中项
	 */
	int cursor;
	
	/**
	 * 展示的兵种列表,index映射到GameConfig.unitNames
	 */
	int[] unitIndices;
	
	/**
	 * 展示的兵种的雇佣情况,index与unitIndices对应
	 */
	boolean[] hiredFlags;
	
	/**
	 * 上下滚动的起始项,滚动时显示三项
	 */
	int scrollOffset;
	
	/**
	 * 菜单状态,0-主菜单 1-雇佣菜单
	 */
	int mode;
	
	/**
	 * 主菜单的提示文本
	 */
	String message = "欢迎，您可以雇佣";
	
	/**
	 * 商店背景
	 */
	Image shopImage;
	
	/**
	 * 箭头
	 */
	Image arrowImage;
	
	public RecruitMenu(Game game) {
		this.game = game;
		// Load failures are swallowed and leave the image fields null.
		try {
			shopImage = Image.createImage("/res/shop.png");
			Image.createImage("/res/lansquenet.png");
			arrowImage = Image.createImage("/res/arrow.png");
		} catch (Exception e) {
		}

		buildUnitList();
	}

	/**
	 * 释放图片
	 */
	public final void releaseImage() {
		shopImage = null;
		System.gc();
	}

	/**
	 * 按键
	 */
	private byte handleKey() {
		// With a dialog up, the confirm keys attempt the hire and the key tested as back below
		// just closes the dialog. Any other key returns 1 and leaves the dialog shown.
		if (game.dialogShown) {
			// 确认
			if (game.isKeyPressed(131072, true)
					|| game.isKeyPressed(4096, true)
					|| game.isKeyPressed(32, true)) {
				// Price and hired state are checked again, so confirming the already-hired or
				// not-enough-money dialogs closes them without charging. Column 4 of unitStats is
				// the price shown under 佣金.
				if (game.player.money >= GameConfig.unitStats[unitIndices[cursor]][4]
						&& !game.player.hired[unitIndices[cursor]]) {
					game.player.money -= GameConfig.unitStats[unitIndices[cursor]][4];
					game.player.hired[unitIndices[cursor]] = true;
				}
			} else if (!game.isKeyPressed(262144, true)) {
				return 1;
			}
			game.dialogShown = false;
			game.setSoftKeys("返回", "雇佣");
			return 1;
		}

        // 返回
        if (game.isKeyPressed(262144, true)) {
            // Back from the main menu leaves the shop. returnScene defaults to 3 and becomes 5 at
            // stage 4, then scene 5 is entered.
            if (mode == 0) {
                game.returnScene = 3;
                if (game.player.stage == 2) {
                    game.returnScene = 3;
                } else if (game.player.stage == 4) {
                    game.returnScene = 5;
                }
                game.scene = 5;
                game.setSoftKeys("", "");

                return 3;
            }
            mode = 0;
            cursor = 0;
            scrollOffset = 0;
            game.setSoftKeys("退出", "确认");
        } else if (game.isKeyPressed(1024, true) || game.isKeyPressed(4, true)) {
            if (mode == 0) {
                cursor = (cursor + 1) % 2;
            } else if (scrollOffset > 0 || (scrollOffset == 0 && cursor > 0)) {
                cursor = ((cursor - 1) + unitIndices.length)
                        % unitIndices.length;
                if (cursor - scrollOffset < 0) {
                    scrollOffset--;
                }
            }
        } else if (game.isKeyPressed(16384, true) || game.isKeyPressed(256, true)) {
            if (mode == 0) {
                cursor = (cursor + 1) % 2;
            } else if (cursor < unitIndices.length - 1) {
                cursor = (cursor + 1) % unitIndices.length;
                // The window shows rows scrollOffset to scrollOffset + 2. With five units, cursor
                // 2 and offset 0, moving down gives cursor 3, and 3 - 0 > 2 raises the offset to
                // 1.
                if (cursor - scrollOffset > 2) {
                    scrollOffset++;
                }
            }
        } else if (game.isKeyPressed(2048, true) || game.isKeyPressed(16, true) || game.isKeyPressed(8192, true) || game.isKeyPressed(64, true)) {
            // 这些按键不处理
        } else if (game.isKeyPressed(131072, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true)) {
            if (mode == 0) {
                if (cursor == 0) {
                    mode = 1;
                    cursor = 0;
                    game.setSoftKeys("返回", "雇佣");
                } else {
                    // The exit entry sets returnScene only at stages 2 and 4 and otherwise keeps
                    // its old value, unlike the back key, which sets 3 first.
                    if (game.player.stage == 2) {
                        game.returnScene = 3;
                    } else if (game.player.stage == 4) {
                        game.returnScene = 5;
                    }
                    game.scene = 5;
                    game.setSoftKeys("", "");

                    return 3;
                }
            } else if (game.player.hired[unitIndices[cursor]]) {
                game.dialogText = "他已经受您雇佣了，不用再付佣金了。";
                game.dialogShown = true;
                game.setSoftKeys("确认", "");
            } else if (game.player.money < GameConfig.unitStats[unitIndices[cursor]][4]) {
                game.dialogText = "您的钱不够,他不接受雇佣。";
                game.dialogShown = true;
                game.setSoftKeys("确认", "");
            } else {
                game.dialogText = "您确认花" + GameConfig.unitStats[unitIndices[cursor]][4] + "金雇佣"
                        + GameConfig.unitNames[unitIndices[cursor]] + "吗";
                game.dialogShown = true;
                game.setSoftKeys("取消", "确认");
            }
        }
		return 1;
	}

	/**
	 * 绘制雇佣菜单
	 */
	private void render() {
		game.graphics.drawImage(shopImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		int h = 0;
		game.graphics.drawImage(game.bottomBar, 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		if (mode != 0) {
			h = 3 * 2 * GameConfig.lineHeight + GameConfig.framePadding[0] + GameConfig.framePadding[1];
			int w = 168;
			int x = (GameConfig.screenWidth - w) >> 1;
			int y = 73 - h / 2;
			game.drawPanel(game.graphics, x, y, w, h);
			TextDraw.drawOutlinedString(game.graphics, 0xFFFFFF, 0, "选择雇佣", GameConfig.screenWidth / 2, y + GameConfig.framePadding[0],
					Graphics.TOP | Graphics.HCENTER);
			int[] x0s = new int[]{28, 100, 130};
			game.graphics.drawString("士兵名", x + x0s[0], y + GameConfig.framePadding[0] + GameConfig.lineHeight, 20);
			game.graphics.drawString("佣金", x + x0s[1], y + GameConfig.framePadding[0] + GameConfig.lineHeight, 20);
			game.graphics.drawString("状态", x + x0s[2], y + GameConfig.framePadding[0] + GameConfig.lineHeight, 20);
			
			for (int i = scrollOffset; i < Math.min(unitIndices.length, scrollOffset + 3); i++) {
				game.graphics.drawString(GameConfig.unitNames[unitIndices[i]], x + x0s[0], y + GameConfig.framePadding[0] + GameConfig.lineHeight * (2 + i - scrollOffset), 20);
				game.graphics.drawString(GameConfig.unitStats[unitIndices[i]][4] + "", x + x0s[1], y + GameConfig.framePadding[0] + GameConfig.lineHeight * (2 + i - scrollOffset), 20);
				game.graphics.drawString(game.player.hired[unitIndices[i]] ? "已雇" : "可雇", x + x0s[2], y + GameConfig.framePadding[0] + GameConfig.lineHeight * (2 + i - scrollOffset), 20);
			}
			game.graphics.drawString("持有钱:" + game.player.money + "金", x + GameConfig.framePadding[2] + 1,
					y + GameConfig.framePadding[0] + GameConfig.lineHeight * 5, Graphics.TOP
							| Graphics.LEFT);
			
			// 上箭头
			if (scrollOffset > 0) {
				// arrowImage holds the up arrow in its top 10x5 region and the down arrow in the
				// next 5 rows. Each arrow shows only when rows exist beyond that side of the
				// window.
				TextDraw.drawImageRegion(game.graphics, arrowImage, 0, 0, x + w - GameConfig.framePadding[3]
						- 9, y + GameConfig.framePadding[0] + 5,
						10, 5);
			}
			// 下箭头
			if (unitIndices.length > scrollOffset + 3) {
				TextDraw.drawImageRegion(game.graphics, arrowImage, 0, 5,
						x + w - GameConfig.framePadding[3] - 9, y + h
								- GameConfig.framePadding[1] - 5, 10,
						5);
			}
			// (int)(frameCount / 3) % 2 * 2 alternates 0 and 2 every three frames, so the pointer
			// bobs between x = -4 and -6, centred on the cursor row.
			game.graphics.drawImage(game.pointerImage, -4 - (int) (game.frameCount / 3L) % 2 * 2, y
					+ GameConfig.framePadding[0] + (2 + cursor - scrollOffset) * GameConfig.lineHeight
					+ GameConfig.lineHeight / 2 - game.pointerImage.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
			// The highlighted unit's unitStats columns 0 to 3 are shown in the bottom bar as life,
			// attack, defence and move.
			game.graphics.drawString("生命:" + GameConfig.unitStats[unitIndices[cursor]][0], 16 * 2, GameConfig.screenHeight - 56 + GameConfig.framePadding[0] + 2, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("移动力:" + GameConfig.unitStats[unitIndices[cursor]][3], GameConfig.screenWidth / 2, GameConfig.screenHeight - 56
					+ GameConfig.framePadding[0] + 2, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("攻击:" + GameConfig.unitStats[unitIndices[cursor]][1], 16 * 2, GameConfig.screenHeight - 56 + GameConfig.framePadding[0]
					+ 2 + GameConfig.lineHeight, Graphics.TOP | Graphics.LEFT);
			game.graphics.drawString("防御:" + GameConfig.unitStats[unitIndices[cursor]][2], GameConfig.screenWidth / 2, GameConfig.screenHeight - 56
					+ GameConfig.framePadding[0] + 2 + GameConfig.lineHeight, Graphics.TOP
					| Graphics.LEFT);

		} else {
			String[] options = new String[]{"雇佣士兵", "退出"};
			// The main-menu panel is as wide as the first entry's text plus left and right
			// padding, and two lines tall.
			int w = GameConfig.font.stringWidth(options[0]) + GameConfig.framePadding[2] + GameConfig.framePadding[3];
			h = 2 * GameConfig.lineHeight + GameConfig.framePadding[0] + GameConfig.framePadding[1];
			int x = 0 + 2 + game.pointerImage.getWidth();
			int y = 0 + 8;
			game.drawPanel(game.graphics, x, y, w, h);
            game.graphics.setColor(16777215);
            game.graphics.drawString(options[0], x + w / 2, y + GameConfig.framePadding[0], Graphics.TOP
                    | Graphics.HCENTER);
            game.graphics.drawString(options[1], x + w / 2, y + GameConfig.framePadding[0] + 2
                    * GameConfig.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
            game.graphics.drawImage(game.pointerImage, 2 - (int) (game.frameCount / 3L) % 2 * 2, y
                    + GameConfig.framePadding[0] + cursor * GameConfig.lineHeight + GameConfig.lineHeight / 2
                    - game.pointerImage.getHeight() / 2, Graphics.TOP
                    | Graphics.LEFT);
            game.graphics.drawString(message, 16, GameConfig.screenHeight - (56 + GameConfig.lineHeight) / 2, Graphics.TOP
                    | Graphics.LEFT);
		}

	}

	/**
	 * 构建兵种列表
	 */
	private void buildUnitList() {
		// 进度超过4时开放第6个兵种
		if (game.player.stage > 4) {
			// The unlock is written into game.player, so it persists beyond this menu.
			game.player.unlocked[5] = true;
		}
		cursor = 0;

		// Two passes over the six unit types, first counting unlocked ones and then filling in
		// order. For example, unlocked {T, F, T, T, F, F} gives unitIndices {0, 2, 3}.
		int length = 0;
		for (int i = 0; i < 6; i++) {
			if (game.player.unlocked[i]) {
				length++;
			}
		}
		unitIndices = new int[length];
		hiredFlags = new boolean[length];
		int index = 0;
		for (int j = 0; j < 6; j++) {
			if (game.player.unlocked[j]) {
				unitIndices[index] = j;
				hiredFlags[index] = game.player.hired[j];
				index++;
			}
		}
	}

	public final byte update() {
		// Track 0 is restarted whenever sound is on and it is not the playing track, including
		// after another track took over.
		if (game.player.soundOn && !game.music.isPlaying((byte) 0)) {
			game.music.stopAll();
			game.music.play((byte) 0);
		}

		render();
		byte action = handleKey();
		return action;
	}

}
