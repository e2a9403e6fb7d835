/*
 * Runs the town screen as a three-state menu: state 0 chooses recruiting or leaving, state 1 picks
 * one of three unit types, and state 2 sets how many to recruit while showing remaining stock,
 * owned count against the level cap, and gold and soul cost. render draws the background, the
 * current state, the gold/soul/town bar and the soft-key labels, then returns update's code: 1
 * stays in town and 6 leaves. A message overlay, once shown, swallows all other input until
 * confirmed.
 */
package app.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TownMenu
{
	static final String[] menuItems =
	{ "召唤士兵", "离开城市" };

	Image townImage;

	/**
	 * Highlighted row in state 0, from 0 to menuItems.length - 1.
	 */
	byte menuIndex;

	byte state;

	public Game game;

	/**
	 * Unit type index in states 1 and 2, kept between 0 and 2 to match the three names drawn.
	 */
	byte selected;

	/**
	 * Units being recruited in state 2; reset to 0 after a purchase, a gold or soul shortfall, or
	 * backing out.
	 */
	int count;
	
	public TownMenu(Game game)
	{
		this.game = game;
		count = 0;
		loadTownImage();
	}

	/**
	 * Drops the background; loadTownImage must run again before the next render draws it.
	 */
	public final void releaseImage()
	{
		townImage = null;
	}

	boolean showMessage;

	String message = "";

	public final void loadTownImage()
	{
		try
		{
			// Picks the background by player level; a failed load leaves townImage as it was.
			townImage = Image.createImage("/image/town_bg" + game.player.level + ".png");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final byte render()
	{
		game.graphics.drawImage(townImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (state)
		{
		case 0:
			game.drawFrame(game.graphics, GameConfig.screenWidth / 2 - 40, GameConfig.screenHeight / 2
					- 25, 80, 48);
			for (int i = 0; i < menuItems.length; i++)
			{
				if (i == menuIndex)
					game.graphics.setColor(0xFFFFFF);
				else
					game.graphics.setColor(0x808080);
				game.graphics.drawString(menuItems[i], GameConfig.screenWidth / 2,
						GameConfig.screenHeight / 2 - 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1:
			game.drawFrame(game.graphics, GameConfig.screenWidth / 2 - 40, GameConfig.screenHeight / 2
					- 35, 80, 72);
			for (int i = 0; i < 3; i++)
			{
				if (i == selected)
					game.graphics.setColor(0xFFFFFF);
				else
					game.graphics.setColor(0x808080);
				game.graphics.drawString(GameConfig.unitNames[i], GameConfig.screenWidth >> 1,
						GameConfig.screenHeight / 2 - 26 + i * 16, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 2:
			game.drawFrame(game.graphics, GameConfig.screenWidth / 2 - 88, 48, 176, 24);
			game.graphics.setColor(0xFFFFFF);
			game.graphics.drawString("请输入要召唤的数量", GameConfig.screenWidth >> 1, 52,
					Graphics.TOP | Graphics.HCENTER);
			game.drawFrame(game.graphics, 0, 68, GameConfig.screenWidth, 40);
			game.graphics.setColor(0xFFFFFF);
			game.graphics.drawString("可召唤", 8, 72, Graphics.TOP | Graphics.LEFT);
			// Shows what is left after this count, e.g. with 5 available and count 2 it reads 3/5.
			game.graphics.drawString(
					(game.player.availableCounts[selected] - count) + "/"
							+ game.player.availableCounts[selected], 8, 88, Graphics.TOP
							| Graphics.LEFT);
			game.graphics.drawString("已有", GameConfig.screenWidth / 2 + 8, 72, Graphics.TOP
					| Graphics.LEFT);
			// Owned plus pending, against the cap for this level and unit type.
			game.graphics.drawString((game.player.ownedCounts[selected] + count) + "/"
					+ GameConfig.maxUnits[game.player.level][selected], GameConfig.screenWidth / 2 + 8,
					88, Graphics.TOP | Graphics.LEFT);
			{
				game.drawFrame(game.graphics, GameConfig.screenWidth / 2 - 48, 108, 96, 40);
				game.graphics.setColor(0xFFFFFF);
				// Cost scales linearly: count 3 at a gold cost of 20 shows 60.
				game.graphics.drawString("消费-金:" + count * GameConfig.goldCost[selected],
						GameConfig.screenWidth / 2, 112, Graphics.TOP | Graphics.HCENTER);
				game.graphics.drawString("消费-魂:" + count * GameConfig.soulCost[selected],
						GameConfig.screenWidth / 2, 128, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		game.drawFrame(game.graphics, 0, 0, GameConfig.screenWidth, 28);
		game.graphics.setColor(0xFFFFFF);
		game.graphics.drawString("金:" + game.player.gold, 4, 4, Graphics.TOP | Graphics.LEFT);
		game.graphics.drawString("魂:" + game.player.soul, GameConfig.screenWidth / 3 + 4, 4,
				Graphics.TOP | Graphics.LEFT);
		game.graphics.drawString(GameConfig.townNames[game.player.locationIndex],
				GameConfig.screenWidth / 3 * 2 - 8, 4, Graphics.TOP | Graphics.LEFT);
		game.flush();

		game.graphics.drawImage(game.buttonImage, 0, GameConfig.screenHeight - 42,
				Graphics.BOTTOM | Graphics.LEFT);
		game.graphics.drawImage(game.menuImage, 4, GameConfig.screenHeight - 54, Graphics.BOTTOM
				| Graphics.LEFT);
		game.graphics.setColor(0x000000);
		game.graphics.drawString("确定", 8, GameConfig.screenHeight - 8, Graphics.BOTTOM
				| Graphics.LEFT);
		game.graphics.drawString("取消", GameConfig.screenWidth - 8, GameConfig.screenHeight - 8,
				Graphics.RIGHT | Graphics.BOTTOM);

		if (showMessage)
		{
			game.drawFrame(game.graphics, 0, GameConfig.screenHeight / 2 - 12, GameConfig.screenWidth,
					24);
			game.graphics.setColor(0xFFFFFF);
			game.graphics.drawString(message, GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2
					- 8, Graphics.TOP | Graphics.HCENTER);
		}
		game.graphics.setColor(0xEB9A69);
		game.graphics.drawString("按#键发送购买信息", 35, 178, 0);
		return update();
	}

	private byte update()
	{
		// the # key opens the purchase dialog
		if (game.checkKey(65536, true))
		{
			game.midlet.openDialog((byte) 1);
		}

		// The # check above runs first, so the dialog can open even while a message shows.
		if (showMessage)
		{
			if (game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true))
				showMessage = false;
			return 1;
		}
		switch (state)
		{
		case 0:
			// Moves the highlight, stopping at the first and last entries.
			if (game.checkKey(1024, true) || game.checkKey(4, true))
			{
				if (menuIndex > 0)
					menuIndex--;
			}
			if (game.checkKey(16384, true) || game.checkKey(256, true))
			{
				if (menuIndex < menuItems.length - 1)
					menuIndex++;
			}
			if (game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true))
			{
				switch (menuIndex)
				{
				case 0:
					state = 1;
					break;
				case 1:
					// Leaving returns code 6 at once, skipping the rest of this frame's input.
					return 6;
				}
			}
			break;
		case 1:
			if (game.checkKey(1024, true) || game.checkKey(4, true))
				if (selected > 0)
					selected--;
			if (game.checkKey(16384, true) || game.checkKey(256, true))
				if (selected < 2)
					selected++;
			if (game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true))
				state = 2;
			// This key backs out to the main menu without changing selected.
			if (game.checkKey(262144, true))
				state = 0;
			break;
		case 2:
			// Count can rise only up to the units still available for this type.
			if (game.checkKey(8192, true) || game.checkKey(64, true))
				if (count < game.player.availableCounts[selected])
					count++;
			if (game.checkKey(2048, true) || game.checkKey(16, true))
				if (count > 0)
					count--;
			// Purchase checks run in order gold, soul, then level cap, and the first failure sets
			// the message. On success gold and soul drop by count times each unit cost, count
			// moves from available to owned, and the menu returns to type choice.
			if (game.checkKey(4096, true) || game.checkKey(32, true) || game.checkKey(131072, true))
				if (game.player.gold >= count * GameConfig.goldCost[selected])
					if (game.player.soul >= count * GameConfig.soulCost[selected])
						if (game.player.ownedCounts[selected] + count <= GameConfig.maxUnits[game.player.level][selected])
						{
							game.player.soul -= count * GameConfig.soulCost[selected];
							game.player.gold -= count * GameConfig.goldCost[selected];
							game.player.availableCounts[selected] -= count;
							game.player.ownedCounts[selected] += count;
							state = 1;
							count = 0;
						} else
						{
							// Over the cap the count is kept, unlike the gold and soul shortfalls
							// that reset it.
							showMessage = true;
							message = "超过所能携带的士兵数量";
						}
					else
					{
						showMessage = true;
						message = "魂魄不足,按#键购买魂魄";
						count = 0;
					}
				else
				{
					showMessage = true;
					message = "金钱不足，按#键购买金钱";
					count = 0;
				}
			// Cancelling discards the count and returns to type choice.
			if (game.checkKey(262144, true))
			{
				state = 1;
				count = 0;
			}
			break;
		}
		return 1;
	}
}
