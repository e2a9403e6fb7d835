/*
 * Runs the story screen: draw paints two portraits, a name frame and the current phase's story
 * lines, then returns handleInput's code, where 1 keeps the screen and 3 moves on. Phases 0 and 1
 * each show one of the two stories; two key pairs switch phase and restart the scroll. Confirming
 * phase 1 only raises a notice (blocked) that the first path must be finished first.
 */
package app.rpg;

import javax.microedition.lcdui.Image;

public final class StoryScreen
{
	public Game game;
	
	public static final String[][] storyLines = {
			{ "特洛伊城的大法师", "人类世界的法师兼盗贼", "守护之神白金龙的使徒", "在白金龙被囚禁", "在魔界之后为了阻止", "黑暗之龙出现并拯救",
					"人类世界凭借自己的", "追踪能力不断的阻拦着", "黑暗使者的行动。", "可召唤生物与敌人作战" },
			{ "特洛伊城的女法师", "尼古拉的恋人", "为了寻找失去的恋人", "而追求力量并与", "黑暗之龙达成契约成为", "黑暗使者为黑暗之龙",
					"离开魔界创造条件", "而黑暗之龙赋予维兰", "控制黑暗军队的力量。" } };

	Image backgroundImage;

	Image[] portraits;

	int phase;

	int textY;

	boolean blocked;

	public StoryScreen(Game g)
	{
		game = g;
		try
		{
			backgroundImage = Image.createImage("/image/create_bg.png");
			portraits = new Image[4];
			for (int i = 0; i < 4; i++)
				portraits[i] = Image.createImage("/image/create" + i + ".png");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		textY = GameConfig.screenHeight;
	}

	public final byte draw()
	{
		game.graphics.drawImage(backgroundImage, 0, 0, 20);

		game.flush();

		if (phase == 0)
		{
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two portraits to
			// opposite corners.
			game.graphics.drawImage(portraits[0], 0, GameConfig.screenHeight - 50, 36);

			game.graphics.drawImage(portraits[3], GameConfig.screenWidth, GameConfig.screenHeight - 50, 40);

			game.drawFrame(game.graphics, 0, GameConfig.screenHeight - 96, 64, 32);

			game.graphics.setColor(0x8080FF);

			game.graphics.drawString("尼古拉", 32, GameConfig.screenHeight - 88, 17);
		} else
		{

			game.graphics.drawImage(portraits[2], 0, GameConfig.screenHeight - 50, 36);

			game.graphics.drawImage(portraits[1], GameConfig.screenWidth, GameConfig.screenHeight - 50, 40);

			game.drawFrame(game.graphics, GameConfig.screenWidth - 64, GameConfig.screenHeight - 96, 64, 32);

			game.graphics.setColor(0xFF8080);

			game.graphics.drawString("维  兰", GameConfig.screenWidth - 32, GameConfig.screenHeight - 88,
					17);
		}

		// Clips text to a 40-pixel strip above the bottom edge so scrolling lines only show there;
		// the full clip is restored right after so the notice frame is not cut.
		game.graphics.setClip(0, GameConfig.screenHeight - 44, GameConfig.screenWidth, 40);
		game.graphics.setColor(0x000000);

		for (int i = 0; i < storyLines[phase].length; i++)
			game.graphics.drawString(storyLines[phase][i], GameConfig.screenWidth >> 1,
					textY + 20 * i, 17);

		game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// While the notice shows, the scroll is frozen; otherwise textY drops one pixel per frame
		// until the last line is above the strip, then restarts at the bottom, so 10 lines loop
		// every 244 frames.
		if (blocked)
		{

			game.drawFrame(game.graphics, 0, GameConfig.screenHeight - 128, GameConfig.screenWidth,
					48);
			game.graphics.setColor(0xFFFFFF);
			game.graphics.drawString("请先完成:", GameConfig.screenWidth >> 1,
					GameConfig.screenHeight - 124, 17);
			game.graphics.drawString("尼古拉的正义悲伤之路", GameConfig.screenWidth >> 1,
					GameConfig.screenHeight - 104, 17);
		} else
			textY = (textY > GameConfig.screenHeight - 44 - 20 * storyLines[phase].length) ? textY - 1
					: GameConfig.screenHeight;
		
		return handleInput();
	}

	private byte handleInput()
	{
		// While the notice is up, only confirm keys are read, and they just dismiss it.
		if (blocked)
		{
			if (game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true))
				blocked = false;
			return 1;
		}
		if ((game.checkKey(2048, true) || game.checkKey(16, true)) && phase == 1)
		{
			phase = 0;
			textY = GameConfig.screenHeight;
		}
		if ((game.checkKey(8192, true) || game.checkKey(64, true)) && phase == 0)
		{
			phase = 1;
			textY = GameConfig.screenHeight;
		}
		// Choosing phase 0 resets the player's level to 0 before leaving with code 3.
		if ((game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true)))
			if (phase == 0)
			{
				game.player.level = 0;
				return 3;
			} else
			{
				blocked = true;
			}
		return 1;
	}
}
