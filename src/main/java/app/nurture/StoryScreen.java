/*
 * Draws a portrait, a name plate and one story line at a time in a clipped band above the footer;
 * drawStory is called once per frame. Every 30th call advances lineIndex. After the last line, or
 * when pollInput sees one of three keys, mapId is reset to 0 and 3 is returned; otherwise 1 is
 * returned. The clip is restored on every path.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen {
	public GameScreen game;
	public final String[] storyLines = {"特洛伊城的大法师", "人类世界的法师兼", "盗贼，守护之神白", "金龙的使徒，在白", "金龙被囚禁在魔界", "之后，为了阻止黑", "暗之龙出现并拯救", "人类世界凭借自己", "的追踪能力不断的", "阻拦着黑暗使者的", "行动。可召唤生物", "与敌人作战。"};

	Image charImage;
	int frameCounter;
	int baseY;
	int lineIndex;

	public StoryScreen(GameScreen parent) {
		game = parent;
		frameCounter = 0;
		lineIndex = 0;
		try {
			charImage = Image.createImage("/image/char1.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		baseY = GameData.screenHeight;
	}

	private byte pollInput() {
		byte nextState = 1;
		if (game.consumeKey(4096, true)
			|| game.consumeKey(32, true)
			|| game.consumeKey(131072, true)) {
			nextState = 3;
			game.saveData.mapId = 0;
		}
		return nextState;
	}

	public final byte drawStory() {
		game.graphics.setColor(0);
		game.graphics.fillRect(0, 0, 128, 100);

		game.graphics.drawImage(charImage, 5, GameData.screenHeight - 70, Graphics.BOTTOM | Graphics.LEFT);
		game.drawFrame(game.graphics, 0, GameData.screenHeight - 65, 64, 32);

		game.graphics.setColor(0x8080FF);
		game.graphics.drawString("尼古拉", 32, GameData.screenHeight - 57, 17);

		game.drawFooter();
		// Clip is limited to the text band and restored before input is polled or the story ends.
		game.graphics.setClip(0, GameData.screenHeight - 24, GameData.screenWidth, 20);

		game.graphics.setColor(0xFFFFFF);
		if (lineIndex < storyLines.length) {
			// baseY equals the screen height, so the line is drawn with its top at screenHeight -
			// 24, which is the top of the clip band.
			game.graphics.drawString(storyLines[lineIndex], GameData.screenWidth >> 1, baseY - 24, 17);
			frameCounter++;
			// With 12 lines, the story ends by itself after 360 calls.
			if (frameCounter % 30 == 0) {
				lineIndex++;
			}
		} else {
			game.saveData.mapId = 0;
			game.graphics.setClip(0,0,GameData.screenWidth, GameData.screenHeight);
			return 3;
		}
		game.graphics.setClip(0,0,GameData.screenWidth, GameData.screenHeight);
		return pollInput();
	}
}
