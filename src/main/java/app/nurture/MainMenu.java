/*
 * Runs the front-end screens as a state machine driven one frame at a time. Each update() applies
 * any pending nextScreen through setScreen(), builds the current screen once through initScreen(),
 * then calls paint(), which draws and ends in handleInput(). handleInput() returns 1 to stay or
 * 100 when the screen is done, and update() turns 100 into the next screen id, calling reset() to
 * stop music and drop images. The path runs from the logo screens (2–4) to the splash (7) and then
 * the menu (5), which branches to about (6), help (8), settings (9) or a page request (10) and
 * back. Keys, saves and music all go through the shared GameScreen.
 */
package app.nurture;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    /**
     * Seven entries. update() maps each index of selection to an action by position, so reordering
     * entries changes what each choice does.
     */
    final String[] menuItems = {"开始游戏", "继续游戏", "关于", "帮助", "设置", "更多游戏", "退出"};
    int backgroundColor;
    /**
     * Set true only when Continue loads an existing save, and false when a fresh save is started.
     */
    boolean active;
    /**
     * Screen shown before the last setScreen(). update() reads it on entering the menu to decide
     * whether to keep the selection.
     */
    public byte prevScreen;
    public byte screen;
    /**
     * Pending screen id, where 1 means nothing is pending. Any other value is applied by
     * setScreen() at the start of the next update().
     */
    public byte nextScreen;
    /**
     * Frames the menu ignores input after opening; initScreen() sets it to 20.
     */
    int startDelay;
    /**
     * Frames left on a logo screen (starts at 45) or the splash (starts at 35).
     */
    int countdown;

    int selection;
    /**
     * Text of the about or help page, rebuilt each time one of those screens opens. scrollOffset
     * is the index of its first visible line.
     */
    Vector lines;
    int scrollOffset;
    /**
     * Set by setScreen() and cleared by initScreen(). update() runs initScreen() only while it is
     * true, so each screen loads its images and text once per visit.
     */
    private boolean needsSetup;
    Image logoImage;
    Image startImage;
    /**
     * Value 1 adds the blue 128x128 panel that paint() draws behind the splash logo.
     */
    byte style = 0;
    int linesPerPage;
    GameScreen game;

    public MainMenu(GameScreen gameScreen) {
        game = gameScreen;
        // Pending screen 2 makes the first update() open the first logo screen.
        nextScreen = 2;
        active = false;
    }

    /**
     * Records the old screen, marks the new one for setup and clears the pending id to 1. It also
     * calls game.resetInput() before the new screen reads any keys.
     */
    public final void setScreen(byte targetScreen) {
        needsSetup = true;
        prevScreen = screen;
        screen = targetScreen;
        nextScreen = 1;
        game.resetInput();
    }

    /**
     * Drops both images and requests garbage collection, so their memory can be reclaimed before
     * the next screen loads its own image.
     */
    private void releaseImages() {
        logoImage = null;
        startImage = null;
        System.gc();
    }

    /**
     * Reads this frame's keys for the current screen. It returns 100 when the screen should close
     * and 1 otherwise; update() stores the result in nextScreen.
     */
    private byte handleInput() {
        // While the New Game confirmation is shown on the menu, it takes all input. One key resets
        // and saves the data and returns 100, so update() handles the current selection again;
        // another key only closes the dialog. All other menu keys are blocked.
        if (screen == 5 && game.messagesVisible) {
            if (game.consumeKey(131072, true)) {
                game.saveData.resetDefaults();
                game.saveData.save();
                game.messagesVisible = false;
                game.setMessages("", "");
                return 100;
            }
            if (game.consumeKey(262144, true)) {
                game.messagesVisible = false;
                game.setMessages("", "");
            }
            return 1;
        }

        switch (screen) {
            case 6:
            case 8:
                if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    // Scrolling stops at the first line and once the last line sits on the bottom
                    // row. For example, 13 lines with 7 per page allow offsets 0 to 6.
                    if (scrollOffset > 0) scrollOffset--;
                    break;
                }
                if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    if (scrollOffset + linesPerPage < lines.size()) scrollOffset++;
                    break;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    return 100;
                }
                break;

            case 9:
                if (game.consumeKey(2048, true) || game.consumeKey(8192, true) ||
                    game.consumeKey(16, true) || game.consumeKey(64, true)) {
                    // Turning sound on restarts track 0; turning it off stops all music. The new
                    // setting is saved only when leaving the screen.
                    game.saveData.soundOn = !game.saveData.soundOn;
                    if (game.saveData.soundOn) {
                        game.music.stopAll();
                        game.music.play((byte)0);
                    } else {
                        game.music.stopAll();
                    }
                    break;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    game.saveData.save();
                    return 100;
                }
                break;

            case 2:
            case 3:
            case 4:
                // A logo screen closes after its countdown, or earlier on a skip key. With
                // countdown 45, it counts down over 45 frames and the first frame that finds it at
                // 0 returns 100. A skip key pressed while counting returns 100 at once.
                if (countdown > 0) {
                    countdown--;
                    if (!game.consumeKey(4096, true) && !game.consumeKey(32, true)) {
                        break;
                    }
                }
                return 100;

            case 5:
                if (startDelay > 0) {
                    // The inner check keeps startDelay from dropping below zero.
                    if (--startDelay < 0) startDelay = 0;
                    break;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    return 100;
                }
                int nextSelection = selection;
                if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    // Down steps forward and wraps. Up adds 6, which is minus one modulo 7: from
                    // 0, up goes to 6, and from 6, down goes to 0.
                    selection = (nextSelection + 1) % menuItems.length;
                } else if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    selection = (nextSelection + 6) % menuItems.length;
                }
                break;

            case 7:
                // The splash accepts confirm keys at once. countdown only decides when paint()
                // shows the continue prompt.
                if (countdown > 0) countdown--;
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    return 100;
                }
                break;
        }

        return 1;
    }

    /**
     * Prepares one screen's state. A failed image load is swallowed and leaves the field null, and
     * paint() skips a null logoImage.
     */
    private void initScreen(byte targetScreen) {
        switch (targetScreen) {
            case 2:
            case 3:
            case 4:
                style = 0;
                backgroundColor = 0xFFFFFF;
                countdown = 45;
                try {
                    logoImage = Image.createImage("/image/logoMET.png");
                } catch (IOException e) {}
                break;

            case 5:
                startDelay = 20;
                try {
                    startImage = Image.createImage("/image/start.png");
                } catch (IOException e) {}
                break;

            case 7:
                backgroundColor = 0xFFFFFF;
                countdown = 35;
                style = 1;
                try {
                    // The splash uses start.png as its centered logo, on a white background with
                    // style 1.
                    logoImage = Image.createImage("/image/start.png");
                } catch (IOException e) {}
                break;

            case 6:
                lines = new Vector();
                lines.addElement("-内容提供：-");
                lines.addElement("示例互动娱乐");
                lines.addElement("示例工作室");
                lines.addElement("-公司网址：-");
                lines.addElement("www.demo-site");
                lines.addElement(".example");
                lines.addElement("-客服电话：-");
                lines.addElement("000-00000000");
                lines.addElement("-客服E-mail：-");
                lines.addElement("info@demo-site");
                lines.addElement(".example");
                lines.addElement("游戏发送短信");
                lines.addElement("资费每条1.5元");
                // Reserves 36 pixels for the title and margins, and integer division rounds down.
                // For example, a 160-pixel screen with a 16-pixel font gives (160-36)/16 = 7
                // lines.
                linesPerPage = (GameData.screenHeight - 36) / GameData.fontHeight;
                scrollOffset = 0;
                break;

            case 8:
                lines = new Vector();
                lines.addElement("-按键帮助：-");
                lines.addElement("上-下-左-右：");
                lines.addElement("-控制光标移动-");
                lines.addElement("左软键：");
                lines.addElement("-选择或者确定-");
                lines.addElement("右软键：");
                lines.addElement("-取消或者继-");
                lines.addElement("-续对话-");
                lines.addElement("数字键2,4,6,8：");
                lines.addElement("-控制光标移动-");
                lines.addElement("数字键5：");
                lines.addElement("-选择或者确定-");
                linesPerPage = (GameData.screenHeight - 36) / GameData.fontHeight;
                scrollOffset = 0;
                break;
        }

        // Cleared even for screens with no case here (9 and 10), so update() does not repeat setup
        // every frame.
        needsSetup = false;
    }

    /**
     * Called when a screen finishes, after nextScreen already holds the target. Music keeps
     * playing only into the menu, about, help or settings. A newSelection of -1 keeps the current
     * selection; 2, 3 and 4 put the cursor back on the item that opened the sub-screen. The
     * background goes to black, which the menu then uses because initScreen() sets no color for
     * it.
     */
    public final void reset(boolean releaseImages, int newSelection) {
        if (nextScreen != 6 && nextScreen != 8 && nextScreen != 9 && nextScreen != 5) {
            game.music.stopAll();
        }
        if (releaseImages) {
            this.releaseImages();
        }
        if (newSelection >= 0) {
            selection = newSelection;
        }
        backgroundColor = 0;
    }

    /**
     * Fills the screen with backgroundColor, centers the logo when one is loaded, then draws the
     * current screen's content. It returns this frame's input result.
     */
    private byte paint() {
        game.graphics.setColor(backgroundColor);
        game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

        if (style == 1) {
            game.graphics.setColor(0x3C5C91);
            game.graphics.fillRect(0, 0, 128, 128);
        }

        if (logoImage != null) {
            game.graphics.drawImage(logoImage,
                GameData.screenWidth >> 1,
                GameData.screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        }

        switch (screen) {
            case 5:
                // The menu shows one item at a time inside a frame. Selection 5 is drawn in red
                // and every other item in white.
                game.graphics.drawImage(startImage, 7, 3, Graphics.TOP | Graphics.LEFT);

                game.drawFrame(game.graphics, GameData.screenWidth / 2 - 36, 56, 76, 30);

                game.graphics.setColor(selection == 5 ? 0xFF0000 : 0xFFFFFF);
                game.graphics.drawString(menuItems[selection],
                    GameData.screenWidth >> 1, 60,
                    Graphics.HCENTER | Graphics.TOP);
                break;

            case 7:
                // The prompt appears once the splash countdown reaches 0, after 35 frames.
                if (countdown <= 0) {
                    DrawUtil.drawOutlinedString(game.graphics, 0xBECBFD, 0x0639F9,
                        "按确定键继续...",
                        GameData.screenWidth >> 1, GameData.screenHeight - 26, 33);
                }
                break;

            case 6:
                // Sub-screens paint white over the whole screen, hiding the background and any
                // logo.
                game.graphics.setColor(0xFFFFFF);
                game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

                DrawUtil.drawOutlinedString(game.graphics, 0xBECBFD, 0x0639F9,
                    "关 于",
                    GameData.screenWidth >> 1, 5,
                    Graphics.HCENTER | Graphics.TOP);

                game.graphics.setColor(0);
                // Draws at most linesPerPage lines, starting from scrollOffset. The scroll limits
                // in handleInput() keep i + scrollOffset below lines.size().
                int lineCount = linesPerPage > lines.size() ? lines.size() : linesPerPage;
                for (int i = 0; i < lineCount; i++) {
                    game.graphics.drawString((String)lines.elementAt(i + scrollOffset),
                        5, 24 + i * GameData.fontHeight,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 8:
                game.graphics.setColor(0xFFFFFF);
                game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

                DrawUtil.drawOutlinedString(game.graphics, 0xBECBFD, 0x0639F9,
                    "帮 助",
                    GameData.screenWidth >> 1, 5,
                    Graphics.HCENTER | Graphics.TOP);

                game.graphics.setColor(0);
                lineCount = linesPerPage > lines.size() ? lines.size() : linesPerPage;
                for (int i = 0; i < lineCount; i++) {
                    game.graphics.drawString((String)lines.elementAt(i + scrollOffset),
                        5, 24 + i * GameData.fontHeight,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 9:
                game.graphics.setColor(0xFFFFFF);
                game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

                DrawUtil.drawOutlinedString(game.graphics, 0xBECBFD, 0x0639F9,
                    "设 置",
                    GameData.screenWidth >> 1, 5,
                    Graphics.HCENTER | Graphics.TOP);

                game.graphics.setColor(0);
                game.graphics.drawString("声音设置: < " + (game.saveData.soundOn ? "开" : "关") + " >",
                    GameData.screenWidth >> 1, 80,
                    Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }

        // Input is read only when game.wipePhase is 0 or less. Otherwise the screen is drawn but
        // nothing advances.
        return game.wipePhase > 0 ? 1 : handleInput();
    }

    /**
     * Per-frame entry point. It returns 1 while the menu stays; other values go to the caller: 10
     * after a fresh save is created, 6 after a save is loaded, 5 for Exit, and 2 when the splash
     * is confirmed.
     */
    public final byte update() {
        // Restart the menu music when it has stopped
        if (game.saveData.soundOn && screen != 0 && screen != 2 && screen != 4 &&
            screen != 3 && !game.music.isPlaying((byte)0)) {
            game.music.stopAll();
            game.music.play((byte)0);
        }

        // The pending screen is applied before the switch, so the new screen is set up and drawn
        // in the same frame.
        if (nextScreen != 1) {
            setScreen(nextScreen);
        }

        switch (screen) {
            case 2:
            case 3:
            case 4:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "");
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    // When a logo screen finishes, it moves on to the splash and releases the
                    // logo, so the splash loads its own image.
                    nextScreen = 7;
                    reset(true, -1);
                }
                return 1;

            case 5:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "");
                    // Coming back from about, help or settings keeps the selection that reset()
                    // restored (2, 3 or 4). Otherwise the cursor starts on Continue when hasSave
                    // is set, else on New Game.
                    if (prevScreen == 6 || prevScreen == 9 || prevScreen == 8) {
                        // Maintain last selection
                    } else {
                        selection = game.saveData.hasSave ? 1 : 0;
                    }
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    // Cleared first, so choices that leave the menu trigger no screen change; the
                    // other cases set their own target.
                    nextScreen = 1;
                    switch (selection) {
                        case 0: // New Game
                            nextScreen = 1;
                            // With hasSave set, New Game first asks for confirmation through the
                            // dialog in handleInput(). Without it, the data is reset, marked and
                            // saved at once.
                            if (game.saveData.hasSave) {
                                game.messagesVisible = true;
                                game.pendingMessage = "如果开始新游原有的游戏记录将被清除，您确认要重新开始吗？";
                                game.setMessages("否", "是");
                            } else {
                                active = false;
                                game.saveData.resetDefaults();
                                game.saveData.hasSave = true;
                                game.saveData.save();
                                return 10;
                            }
                            return 1;

                        case 1: // Continue Game
                            nextScreen = 1;
                            // With no save, Continue acts like New Game without the confirmation.
                            if (game.saveData.hasSave) {
                                game.saveData.load();
                                active = true;
                                return 6;
                            } else {
                                active = false;
                                game.saveData.resetDefaults();
                                game.saveData.hasSave = true;
                                game.saveData.save();
                                return 10;
                            }

                        case 2: // About
                            nextScreen = 6;
                            return 1;

                        case 3: // Help
                            nextScreen = 8;
                            return 1;

                        case 4: // Settings
                            nextScreen = 9;
                            return 1;

                        case 5: // More Games
                            nextScreen = 10;
                            return 1;

                        case 6: // Exit
                            nextScreen = 1;
                            return 5;

                        default:
                            return 1;
                    }
                }
                return 1;

            case 6:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "确认");
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    nextScreen = 5;
                    // Returning to the menu with selection 2 puts the cursor back on About; help
                    // and settings restore 3 and 4 the same way.
                    reset(true, 2);
                }
                return 1;

            case 8:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "确认");
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    nextScreen = 5;
                    reset(true, 3);
                }
                return 1;

            case 9:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "确认");
                    // Zeroed while the settings screen is open; reset(true, 4) restores the menu
                    // position on exit.
                    selection = 0;
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    nextScreen = 5;
                    reset(true, 4);
                }
                return 1;

            case 7:
                if (needsSetup) {
                    initScreen(screen);
                    game.setMessages("", "");
                }
                nextScreen = paint();
                if (nextScreen == 100) {
                    nextScreen = 5;
                    // The menu opens on the next update(), while the caller gets 2 in this frame.
                    reset(true, -1);
                    return 2;
                }
                return 1;

            case 10:
                try {
                    // Asks the platform to open a web page; if no handler exists, the exception is
                    // ignored. Either way, the menu comes back next frame.
                    game.mid.platformRequest("http://wap.demo-portal.example/gameIndex.asp");
                } catch (ConnectionNotFoundException e) {}
                nextScreen = 5;
                return 1;

            default:
                return 1;
        }
    }
}
