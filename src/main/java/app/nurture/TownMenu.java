/*
 * Runs the town screen, where the player summons soldiers or leaves. Each frame, render() draws
 * the background and the panel for the current state, then returns update()'s input result: 1 to
 * stay, or 6 to leave. state moves from the top menu (0) to choosing a unit type (1) to entering a
 * count (2). Confirming a count checks gold, soul and the map's unit cap in saveData before moving
 * recruits into soldiers. While an error message is shown, it blocks all other input until
 * dismissed.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TownMenu {
    /**
     * Order matches menuIndex: index 0 summons and index 1 leaves.
     */
    final static String[] townOptions = new String[] {
        "\u53ec\u5524\u58eb\u5175", // 召唤士兵
        "\u79bb\u5f00\u57ce\u5e02"  // 离开城市
    };

    GameScreen game;
    Image background;

    /**
     * Counts from 0 to 31 and drives the blinking hint.
     */
    byte frameTimer;
    byte unitIndex;      // 0-2: selected unit type
    byte menuIndex;      // 0=summon, 1=leave
    byte state;          // 0=main menu, 1=select unit, 2=enter count

    /**
     * Units chosen in state 2 and used in every figure on that panel. It returns to 0 when a
     * summon completes, is cancelled, or fails on gold or soul.
     */
    int summonCount;
    boolean errorShown;
    String message = "";

    /**
     * The background loads at once, so saveData.mapId must already hold the current map.
     */
    public TownMenu(GameScreen game) {
        this.game = game;
        this.summonCount = 0;
        this.frameTimer = 0;
        loadBackground();
    }

    /**
     * render() draws background with no null check, so loadBackground() must run before the next
     * render().
     */
    public final void releaseImage() {
        background = null;
    }

    public final void loadBackground() {
        try {
            // The file name follows saveData.mapId. If loading fails, the exception is only
            // printed and background keeps its old value.
            background = Image.createImage("/image/town_bg" + game.saveData.mapId + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final byte render() {
        // Draw background
        game.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        switch (state) {
            case 0: // Main menu
                game.drawFrame(game.graphics,
                    GameData.screenWidth / 2 - 40,
                    GameData.screenHeight / 2 - 20,
                    80, 45);

                // The highlighted option is white and the others gray.
                for (int i = 0; i < townOptions.length; i++) {
                    game.graphics.setColor(i == menuIndex ? 0xFFFFFF : 0x808080);
                    game.graphics.drawString(townOptions[i],
                        GameData.screenWidth / 2,
                        GameData.screenHeight / 2 - 18 + i * 18,
                        Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 1: // Select unit type
                game.drawFrame(game.graphics,
                    GameData.screenWidth / 2 - 40,
                    GameData.screenHeight / 2 - 45,
                    80, 68);

                // Three unit types, 17 pixels apart, starting 38 pixels above center and indexed
                // by unitIndex into unitNames.
                for (int i = 0; i < 3; i++) {
                    game.graphics.setColor(i == unitIndex ? 0xFFFFFF : 0x808080);
                    game.graphics.drawString(GameData.unitNames[i],
                        GameData.screenWidth / 2,
                        GameData.screenHeight / 2 - 28 + (i * 17) - 10,
                        Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 2: // Enter summon count
                // Title box
                game.drawFrame(game.graphics, 0, 0, 128, 24);
                game.graphics.setColor(0xFFFFFF);
                game.graphics.drawString("\u8bf7\u8f93\u5165\u53ec\u5524\u6570", // 请输入召唤数
                    GameData.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);

                // Info box
                game.drawFrame(game.graphics, 0, 24, GameData.screenWidth, 40);
                game.graphics.setColor(0xFFFFFF);

                // Left side - available to summon
                game.graphics.drawString("\u53ef\u53ec\u5524", 4, 26, Graphics.TOP | Graphics.LEFT);
                // Remaining/total for the chosen unit: recruits 10 with summonCount 3 draws "7/10".
                game.graphics.drawString(
                    (game.saveData.recruits[unitIndex] - summonCount) + "/" + game.saveData.recruits[unitIndex],
                    12, 44, Graphics.TOP | Graphics.LEFT);

                // Right side - already have
                game.graphics.drawString("\u5df2\u6709", // 已有
                    GameData.screenWidth / 2 + 10, 26, Graphics.TOP | Graphics.LEFT);
                // Owned plus pending over the map's cap: soldiers 4, summonCount 3 and a
                // maxUnits entry of 8 draw "7/8". The confirm handler rejects a result above the
                // cap.
                game.graphics.drawString(
                    (game.saveData.soldiers[unitIndex] + summonCount) + "/" +
                    GameData.maxUnits[game.saveData.mapId][unitIndex],
                    GameData.screenWidth / 2 + 10, 44, Graphics.TOP | Graphics.LEFT);

                // Cost display
                game.drawFrame(game.graphics, 0, 64, 128, 24);
                game.graphics.setColor(0xFFFFFF);
                // Cost grows linearly with the count: 3 units at goldCosts 20 show gold 60.
                String costStr = "\u6d88\u8d39-\u91d1:" + (summonCount * GameData.goldCosts[unitIndex])
                    + "   -\u9b42:" + (summonCount * GameData.soulCosts[unitIndex]); // 消费-金: -魂:
                game.graphics.drawString(costStr, GameData.screenWidth >> 1, 66,
                    Graphics.HCENTER | Graphics.TOP);
                break;
        }

        // The footer and soft-key labels are drawn in every state.
        game.drawFooter();

        // Soft keys
        game.graphics.setColor(0xFFFFFF);
        game.graphics.drawString("\u53d6\u6d88", 8, GameData.screenHeight - 8,
            Graphics.BOTTOM | Graphics.LEFT); // 取消
        game.graphics.drawString("\u786e\u5b9a", GameData.screenWidth - 8, GameData.screenHeight - 8,
            Graphics.BOTTOM | Graphics.RIGHT); // 确定

        // Error message
        if (errorShown) {
            // The error is drawn after the panels, so it covers them.
            game.drawFrame(game.graphics, 0, GameData.screenHeight / 2 - 12,
                GameData.screenWidth, 24);
            game.graphics.setColor(0xFFFFFF);
            game.graphics.drawString(message, GameData.screenWidth >> 1,
                GameData.screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
        }

        // Hint text
        if (frameTimer % 30 > 10 && state == 0) {
            game.graphics.setColor(0);
            if (menuIndex == 0) {
                game.graphics.drawString("\u6309#\u952e\u53d1\u9001\u4fe1\u606f", 10, 1, 0); // 按#键发送信息
                game.graphics.drawString("\u8d2d\u4e70\u94b1500\u9b4250", 10, 19, 0); // 购买钱500魂50
            }
        }

        if (frameTimer > 30) frameTimer = 0;
        else frameTimer++;

        // Input is read after drawing, so its changes appear on the next frame.
        return update();
    }

    /**
     * Handles one frame of input for the current state. Only the leave option returns 6.
     */
    private byte update() {
        // This key starts an SMS request through game.mid in any state, even while an error is
        // shown.
        if (game.consumeKey(65536, true)) {
            game.mid.startSms((byte) 1);
        }

        // While an error is shown, only the dismiss keys are checked, and the method returns
        // before any state handling.
        if (errorShown) {
            if (game.consumeKey(4096, true) ||
                game.consumeKey(32, true) ||
                game.consumeKey(131072, true)) {
                errorShown = false;
            }
            return 1;
        }

        switch (state) {
            case 0: // Main menu navigation
                // The top menu clamps at both ends instead of wrapping.
                if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    if (menuIndex > 0) menuIndex--;
                }
                if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    if (menuIndex < townOptions.length - 1) menuIndex++;
                }
                if (game.consumeKey(4096, true) ||
                    game.consumeKey(32, true) ||
                    game.consumeKey(131072, true)) {
                    switch (menuIndex) {
                        case 0: state = 1; break; // Summon
                        case 1: return 6; // Leave town
                    }
                }
                break;

            case 1: // Unit selection
                if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    if (unitIndex > 0) unitIndex--;
                }
                if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    if (unitIndex < 2) unitIndex++;
                }
                if (game.consumeKey(4096, true) ||
                    game.consumeKey(32, true) ||
                    game.consumeKey(131072, true)) {
                    state = 2;
                }
                if (game.consumeKey(262144, true)) {
                    // Cancel returns to the top menu and keeps unitIndex.
                    state = 0; // Cancel
                }
                break;

            case 2: // Summon confirmation
                if (game.consumeKey(8192, true) || game.consumeKey(64, true)) {
                    // Capping at recruits keeps the "available" figure drawn in state 2 from going
                    // below zero.
                    if (summonCount < game.saveData.recruits[unitIndex]) {
                        summonCount++;
                    }
                }
                if (game.consumeKey(2048, true) || game.consumeKey(16, true)) {
                    // The count never drops below zero.
                    if (summonCount > 0) summonCount--;
                }
                if (game.consumeKey(4096, true) ||
                    game.consumeKey(32, true) ||
                    game.consumeKey(131072, true)) {

                    // Verify resources
                    if (game.saveData.money < (summonCount * GameData.goldCosts[unitIndex])) {
                        errorShown = true;
                        message = "\u91d1\u94b1\u4e0d\u8db3"; // 金钱不足
                        summonCount = 0;
                    } else if (game.saveData.soul < (summonCount * GameData.soulCosts[unitIndex])) {
                        errorShown = true;
                        message = "\u9b42\u9b44\u4e0d\u8db3"; // 魂魄不足
                        summonCount = 0;
                    } else if ((game.saveData.soldiers[unitIndex] + summonCount) >
                        GameData.maxUnits[game.saveData.mapId][unitIndex]) {
                        errorShown = true;
                        message = "\u8d85\u8fc7\u6240\u80fd\u643a\u5e26\u4e0a\u9650"; // 超过所能携带上限
                    } else {
                        // Complete summon
                        game.saveData.soul -= (summonCount * GameData.soulCosts[unitIndex]);
                        game.saveData.money -= (summonCount * GameData.goldCosts[unitIndex]);
                        game.saveData.recruits[unitIndex] -= summonCount;
                        game.saveData.soldiers[unitIndex] += summonCount;

                        state = 1;
                        summonCount = 0;
                    }
                }
                if (game.consumeKey(262144, true)) {
                    // Cancel returns to unit selection and discards the count.
                    state = 1;
                    summonCount = 0;
                }
                break;
        }

        return 1;
    }
}
