/*
 * Runs the game as one full-screen canvas driven by its own thread. Each frame, run advances the
 * current screen, which draws into an offscreen 128 by 116 buffer and returns the state it wants
 * next, and paint then copies the buffer to the display. A returned value other than 1 starts a
 * two-phase wipe: changeState switches screens only once the wipe has covered the screen, and the
 * wipe then uncovers the new one. Key events arrive on the platform thread and set bits in
 * keyMask, which consumeKey tests and clears. keyPressed, keyReleased and consumeKey synchronize
 * on the canvas around that mask.
 */
package app.nurture;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State codes used throughout: 1 means no request, 2 main menu, 3 dialog, 4 and 9 menu input, 5
 * quit, 6 map, 7 town, 8 battle, 10 story.
 */
public final class GameScreen extends Canvas implements Runnable {
    //主循环
    Thread thread;

    /**
     * Static, so a single counter is shared by every instance. drawTransition counts it up or down
     * once per frame and resets it when a wipe phase ends.
     */
    static int transitionStep = 0;
    /**
     * Entering state 5 clears it, and run then leaves its loop and calls mid.quit.
     */
    boolean running;
    /**
     * Current state code. It selects which screen run updates each frame and what changeState
     * tears down when leaving.
     */
    byte state;
    /**
     * 0 means no wipe, 1 means black cells are growing to cover the screen, and 2 means they are
     * shrinking to uncover it.
     */
    byte wipePhase;
    /**
     * Target state held for the length of a wipe. run switches to it once wipePhase reaches 2,
     * then sets it back to 1, the no-target value.
     */
    byte nextState;
    /**
     * Value the current screen returned this frame, where 1 means stay. changeState resets it to
     * 1, so a new screen starts with no request.
     */
    byte requestedState;
    /**
     * One bit per key as assigned by keyCodeToMask. A bit is set on press and cleared on release
     * or by consumeKey.
     */
    public int keyMask;
    public int pendingChapter;
    /**
     * Pending transition for the next DialogScreen: 5 loads chapter pendingChapter, 4 reopens the
     * prologue at stage pendingChapter, 3 and 2 are only cleared.
     */
    public int pendingDialog;
    /**
     * Read by BattleScreen.createUnits, where 0 builds the three player units.
     */
    int loadStep;
    public int lastPressedKey;
    public long lastPressTime;
    /**
     * Incremented once per visible frame in run, and used as the clock for keyPressed's repeat
     * filter.
     */
    long frameCount;
    public String titleMessage = "";
    public String subMessage = "";
    /**
     * When true and no wipe is running, run draws pendingMessage each frame in a centred box three
     * quarters of the screen wide.
     */
    boolean messagesVisible;
    String pendingMessage;
    MapScreen mapScreen;
    StoryScreen storyScreen;
    DialogScreen dialogScreen;
    MainMenu mainMenu;
    MenuInput menuInput;
    TownMenu townMenu;
    BattleScreen battleScreen;
    SaveManager saveData;
    MidiPlayer music;

    Image buffer;
    Image portraitImage;
    Image panelImage;
    Image handImage;
    Image numberImage;

    Graphics graphics;

    /**
     * Heights of the horizontal strips, top to bottom, that paint slides apart while fadeProgress
     * is above 10.
     */
    int[] barHeights;
    /**
     * A value above 0 replaces the wipe path. run shrinks it each frame and calls
     * changeState(requestedState) when it reaches 0, and meanwhile paint shows the sliding strips
     * or the loading text.
     */
    int fadeProgress;
    nurturanceMID mid;
    int messageRow;
    Random random;

    public GameScreen(nurturanceMID midlet) {
        this.running = true;
        this.messagesVisible = false;
        this.pendingMessage = "";
        this.fadeProgress = 0;
        // Seeded with the clock, so each launch gives a different sequence.
        this.random = new Random(System.currentTimeMillis());
        this.setFullScreenMode(true);
        this.mid = midlet;
        // The playfield is fixed at 128 by 116. Everything draws into this buffer, and paint
        // copies it to the display.
        GameData.screenWidth = 128;
        GameData.screenHeight = 116;
        this.buffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        this.graphics = this.buffer.getGraphics();
        // Built before any screen, so the saved or default fields are already in place when
        // changeState creates the first screen.
        this.saveData = new SaveManager(this);

        // A failed load is only printed, and the image field it was meant to fill stays null.
        try {
            this.panelImage = Image.createImage("/image/frame.png");
            this.handImage = Image.createImage("/image/town_hand1.png");
            this.numberImage = Image.createImage("/image/nums.png");
            this.portraitImage = Image.createImage("/image/char1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.music = new MidiPlayer(this);
        // state is still 0 here, so no teardown case runs, and entering 2 creates the MainMenu.
        this.changeState((byte)2);

        this.graphics.setFont(GameData.font);
    }

    /**
     * Called each frame by run after the screen and the message box have drawn, so these texts end
     * up over both.
     */
    private void drawMessages() {
        if (this.subMessage != "") {
            // The two texts sit in the lower corners.
            DrawUtil.drawOutlinedString(this.graphics, 0, 16777164, this.subMessage, 1, GameData.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.titleMessage != "") {
            DrawUtil.drawOutlinedString(this.graphics, 0, 16777164, this.titleMessage, GameData.screenWidth - 1, GameData.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Takes the left-corner text first and the right-corner text second. Both are redrawn every
     * frame until replaced.
     */
    public final void setMessages(String subMessage, String titleMessage) {
        this.titleMessage = titleMessage;
        this.subMessage = subMessage;
    }

    /**
     * Tears down the state being left before setting up the one being entered. Most screens are
     * dropped on leaving and rebuilt on entry. The main menu is instead reset and reused, and the
     * map keeps its object for trips to town, battle or dialog.
     */
    private void changeState(byte newState) {
        switch (this.state) {
            case 2:
                this.mainMenu.reset(true, -1);
                break;
            case 3:
                // Errors during release are swallowed, which also covers a dialogScreen that is
                // already null.
                try {
                    this.dialogScreen.releaseImages();
                    this.dialogScreen = null;
                } catch (Exception e) {
                    ;
                }
                break;
            // States 4 and 9 share menuInput, so leaving either one drops it.
            case 4:
                this.menuInput = null;
                break;
            case 6:
                if (this.mapScreen != null) {
                    this.mapScreen.releaseImages();
                    // The map object survives a trip to town, battle or dialog, so entering 6
                    // again reuses it. Its images are still released here, and loadImages brings
                    // them back on entry.
                    if (newState != 7 && newState != 8 && newState != 3) {
                        this.mapScreen = null;
                    }
                }
                break;
            case 7:
                this.townMenu.releaseImage();
                this.townMenu = null;
                break;
            case 8:
                this.battleScreen.dispose();
                this.battleScreen = null;
                break;
            case 9:
                this.menuInput = null;
                break;
            case 10:
                if (this.storyScreen != null) {
                    System.out.print("         1111111111111aaaaaaaaaaaa1111111111111111            ");
                    this.storyScreen = null;
                }
                break;
        }

        switch (newState) {
            case 2:
                if (this.mainMenu == null) {
                    this.mainMenu = new MainMenu(this);
                    break;
                }

                this.mainMenu.setScreen((byte)5);
                break;
            case 3:
                if (this.dialogScreen == null) {
                    this.dialogScreen = new DialogScreen(this);
                }
                break;
            // Only stops the loop. run calls mid.quit after it exits.
            case 5:
                this.running = false;
                break;
            case 6:
                if (this.mapScreen == null) {
                    this.mapScreen = new MapScreen(this);
                }

                this.mapScreen.loadImages();
                break;
            case 9:
                if (this.menuInput == null) {
                    this.menuInput = new MenuInput(this);
                }
                break;
            case 10:
                if(this.storyScreen ==null) {
                    this.storyScreen= new StoryScreen(this);
                }
                break;
            case 7:
                if (this.townMenu == null) {
                    this.townMenu = new TownMenu(this);
                } else {
                    this.townMenu.loadBackground();
                }
                break;
            case 8:
                if (this.battleScreen == null) {
                    this.battleScreen = new BattleScreen(this);
                }
        }

        // requestedState is reset to 1 so the request that led here is not acted on again on the
        // next frame.
        this.state = newState;
        this.requestedState = 1;
    }

    /**
     * Returns true only when every bit of mask is set, and with clear it removes those bits so one
     * press is handled once. A mask of 0 always matches. Example: with keyMask 4096 (FIRE),
     * consumeKey(4096, true) returns true and leaves 0, so a second call returns false until the
     * key is pressed again.
     */
    public final synchronized boolean consumeKey(int mask, boolean clear) {
        if ((this.keyMask & mask) == mask) {
            if (clear) {
                this.keyMask &= ~mask;
            }

            return true;
        } else {
            return false;
        }
    }

    // maps a key code to its bit in keyMask, 0 for unknown keys
    private int keyCodeToMask(int keyCode) {
        boolean found = false;
        byte bit = 0;
        // Explicit codes are checked before game actions, so a digit key that a device also maps
        // to a direction keeps its digit bit. The three negative codes are device-specific and get
        // bits 17 to 19.
        switch (keyCode) {
            case -22:
                found = true;
                bit = 17;
                break;
            case -21:
                found = true;
                bit = 18;
                break;
            case -8:
                found = true;
                bit = 19;
                break;
            case Canvas.KEY_POUND:
                found = true;
                bit = 16;
                break;
            case Canvas.KEY_STAR:
                found = true;
                bit = 15;
                break;
            case Canvas.KEY_NUM0:
                found = true;
                bit = 0;
                break;
            case Canvas.KEY_NUM1:
                found = true;
                bit = 1;
                break;
            case Canvas.KEY_NUM2:
                found = true;
                bit = 2;
                break;
            case Canvas.KEY_NUM3:
                found = true;
                bit = 3;
                break;
            case Canvas.KEY_NUM4:
                found = true;
                bit = 4;
                break;
            case Canvas.KEY_NUM5:
                found = true;
                bit = 5;
                break;
            case Canvas.KEY_NUM6:
                found = true;
                bit = 6;
                break;
            case Canvas.KEY_NUM7:
                found = true;
                bit = 7;
                break;
            case Canvas.KEY_NUM8:
                found = true;
                bit = 8;
                break;
            case Canvas.KEY_NUM9:
                found = true;
                bit = 9;
        }

        if (!found) {
            // Game actions fill bits 10 to 14. For example, FIRE gives 1 << 12 = 4096 and UP gives
            // 1 << 10 = 1024.
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    bit = 10;
                    break;
                case Canvas.LEFT:
                    bit = 11;
                    break;
                case Canvas.RIGHT:
                    bit = 13;
                    break;
                case Canvas.DOWN:
                    bit = 14;
                    break;
                case Canvas.FIRE:
                    bit = 12;
                    break;
                default:
                    return 0;
            }
        }

        return 1 << bit;
    }

    /**
     * Clears input so keys held when the canvas was hidden do not stay set, and stops the music.
     * Depending on state, it then opens the dialog's menu or pauses the battle.
     */
    public final void hideNotify() {
        this.mid.hidden = true;
        this.resetInput();
        this.music.stopAll();
        if (this.state == 3) {
            this.dialogScreen.setMenuOpen(true);
        } else if (this.state != 4 || this.menuInput == null) {
            if (this.state == 8 && this.battleScreen != null) {
                this.battleScreen.setPaused(true);
            }

        }
    }

    public final synchronized void keyPressed(int keyCode) {
        int mask = this.keyCodeToMask(keyCode);
        // frameCount counts frames, not milliseconds. The same key again within one frame is
        // ignored, while a different key always registers.
        if (this.frameCount - this.lastPressTime >= 1L || mask != this.lastPressedKey) {
            this.keyMask |= mask;
            this.lastPressedKey = mask;
            this.lastPressTime = this.frameCount;
        }

    }

    /**
     * Unknown keys map to 0 and leave keyMask unchanged.
     */
    public final synchronized void keyReleased(int keyCode) {
        int mask = this.keyCodeToMask(keyCode);
        this.keyMask &= ~mask;
    }

    /**
     * Runs on the platform paint that run triggers with repaint and serviceRepaints. While
     * fadeProgress is above 10, it draws the buffer as horizontal strips. Even strips are shifted
     * left and odd strips right, each by screenWidth - fadeProgress + 4, so they part further as
     * the fade proceeds. Example at width 128: fadeProgress 120 shifts each strip by 12, and 20
     * shifts it by 112.
     */
    public final void paint(Graphics graphics) {
        if (this.fadeProgress > 0) {
            graphics.setColor(0);
            // Blacks a 128 by 128 area, 12 rows more than the buffer height, before the strips are
            // drawn over it.
            graphics.fillRect(0, 0, 128, 128);
            if (this.fadeProgress - 10 > 0) {
                int y = 0;

                for(int bar = 0; bar < this.barHeights.length; ++bar) {
                    DrawUtil.drawImageRegion(graphics, this.buffer, 0, y, bar % 2 == 0 ? this.fadeProgress - 4 - GameData.screenWidth : GameData.screenWidth - this.fadeProgress + 4, y, GameData.screenWidth, this.barHeights[bar]);
                    y += this.barHeights[bar];
                }
            } else {
                graphics.setColor(16777215);
                this.graphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
            }
        } else {
            // Normal frames copy the buffer unchanged, because run has already drawn any wipe
            // cells into it.
            graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws one frame of the wipe into the buffer over what the screen just drew, then advances
     * transitionStep. Mode 1 splits the width into 8 columns of square cells, 16 pixels at 128
     * wide. In phase 1, column c's black squares grow 2 pixels a frame, starting c frames late. In
     * phase 2, the same stagger opens each cell from its top-left. Mode 0 does the same with
     * full-height vertical bars.
     */
    private void drawTransition(byte mode) {
        int width = GameData.screenWidth;
        int height = GameData.screenHeight;
        graphics.setColor(0);
        int column;
        int barWidth;
        if (this.wipePhase == 1) {
            switch (mode) {
                case 0:
                    for(column = 0; column < 8; ++column) {
                        if ((barWidth = (transitionStep - column) * 2) < 0) {
                            barWidth = 0;
                        }

                        // Caps a bar at one eighth of the width. When the width is not a multiple
                        // of 8, the cap gets 2 extra pixels so the rounded-down columns still
                        // meet. At 128 wide the cap is exactly 16.
                        if (barWidth > width / 8 && (barWidth = width / 8) * 8 < width) {
                            barWidth += 2;
                        }

                        graphics.fillRect(column * width / 8, 0, barWidth, height);
                    }

                    // Mode 0's phase 1 ends once (transitionStep - 8) * 16 exceeds the width,
                    // which is at step 17 for 128 pixels. The last bar has been full since step
                    // 15. Phase 2 then counts down from width / 16 = 8.
                    if ((transitionStep - 8) * 2 * 8 > width) {
                        transitionStep = width / 16;
                        this.wipePhase = 2;
                        if (this.nextState != 5) {
                            graphics.setColor(16777215);
                            this.graphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                        }
                    }
                    break;
                case 1:
                    graphics.setColor(0);

                    for(column = 0; column < 8; ++column) {
                        if ((barWidth = (transitionStep - column) * 2) < 0) {
                            barWidth = 0;
                        }

                        if (barWidth > width / 8 && (barWidth = width / 8) * 8 < width) {
                            barWidth += 2;
                        }

                        // Rows step by the cell width, so cells are square. The last row is cut at
                        // the bottom edge: 112 + 16 > 116 leaves it 4 pixels tall.
                        for(int row = 0; row <= height; row += width / 8) {
                            int cellHeight = barWidth;
                            if (row + barWidth > height) {
                                cellHeight = height - row;
                            }

                            graphics.fillRect(column * width / 8, row, barWidth, cellHeight);
                        }
                    }

                    // Ends at transitionStep 16 for height 116, since (16 - 8) * 16 = 128 > 116,
                    // one frame after column 7 filled its cells. The loading text is then drawn on
                    // the black screen unless the next state is quit.
                    if ((transitionStep - 8) * 2 * 8 > height) {
                        transitionStep = 0;
                        this.wipePhase = 2;
                        if (this.nextState != 5) {
                            graphics.setColor(16777215);
                            this.graphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                        }
                    }
            }

            ++transitionStep;
        } else if (this.wipePhase == 2) {
            switch (mode) {
                case 0:
                    for(column = 0; column < 8; ++column) {
                        if ((barWidth = (transitionStep + column) * 2) < 0) {
                            barWidth = 0;
                        }

                        if (barWidth > width / 8 && (barWidth = width / 8) * 8 < width) {
                            barWidth += 2;
                        }

                        // Each bar is anchored to the right edge of its column and shrinks as
                        // transitionStep counts down. Column 0 reaches width 0 first, so the
                        // screen opens from left to right.
                        graphics.fillRect((column + 1) * width / 8 - barWidth, 0, barWidth, height);
                    }

                    // Ends once transitionStep + 8 drops below 0, at step -9, two frames after
                    // column 7's bar reached width 0 at step -7.
                    if (transitionStep + 8 < 0) {
                        transitionStep = 0;
                        this.wipePhase = 0;
                    }

                    --transitionStep;
                    break;
                case 1:
                    graphics.setColor(0);

                    for(column = 0; column < 8; ++column) {
                        if ((barWidth = (transitionStep - column) * 2) < 0) {
                            barWidth = 0;
                        }

                        if (barWidth > width / 8 && (barWidth = width / 8) * 8 < width) {
                            barWidth += 2;
                        }

                        for(int row = 0; row <= height; row += width / 8) {
                            int cellHeight = barWidth;
                            if (row + barWidth > height) {
                                cellHeight = height - row;
                            }

                            // Blacks the strip right of the opened square across the full cell
                            // height, then the strip below it across the full cell width. Only the
                            // top-left barWidth by cellHeight corner of each cell shows the
                            // screen.
                            graphics.fillRect(column * width / 8 + barWidth, row, width / 8 - barWidth, width / 8);
                            graphics.fillRect(column * width / 8, row + cellHeight, width / 8, width / 8 - cellHeight);
                        }
                    }

                    // Same end test as phase 1, so uncovering also takes 16 frames at height 116.
                    // Setting wipePhase to 0 lets run accept the next request.
                    if ((transitionStep - 8) * 2 * 8 > height) {
                        transitionStep = 0;
                        this.wipePhase = 0;
                    }

                    ++transitionStep;
            }
        }

    }


    /**
     * The panel starts 30 rows above the bottom but is 35 tall, so its bottom border lies past row
     * 116, outside the buffer.
     */
    public final void drawFooter() {
        this.drawFrame(this.graphics, 0, GameData.screenHeight - 30, GameData.screenWidth, 35);
    }

    /**
     * Fills the box in dark grey, then draws four nested one-pixel rectangles inset by 0 to 3
     * pixels. Rings 0 and 2 share one colour, and rings 1 and 3 each get their own. Last, it
     * stamps the corners. Resetting the clip to the full screen at the end discards any clip the
     * caller had set.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(4210752);
        graphics.fillRect(x, y, width - 1, height - 1);

        for(int border = 0; border < 4; ++border) {
            if (border != 0 && border != 2) {
                if (border == 1) {
                    graphics.setColor(15310086);
                } else {
                    graphics.setColor(9728000);
                }
            } else {
                graphics.setColor(2359296);
            }

            graphics.drawRect(x + border, y + border, width - border * 2 - 1, height - border * 2 - 1);
        }

        // panelImage holds four 7-pixel corner tiles side by side. Each corner clips a 7 by 7
        // square and shifts the image left by 0, 7, 14 or 21 pixels, so the top-left, top-right,
        // bottom-left or bottom-right tile lands in it.
        graphics.setClip(x, y, 7, 7);
        graphics.drawImage(this.panelImage, x, y, 20);
        graphics.setClip(x + width - 7, y, 7, 7);
        graphics.drawImage(this.panelImage, x + width - 7 - 7, y, 20);
        graphics.setClip(x, y + height - 7, 7, 7);
        graphics.drawImage(this.panelImage, x - 14, y + height - 7, 20);
        graphics.setClip(x + width - 7, y + height - 7, 7, 7);
        graphics.drawImage(this.panelImage, x + width - 7 - 21, y + height - 7, 20);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    public final void drawFilledFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 3, height - 3);
        this.drawFrame(graphics, x, y, width, height);
    }

    /**
     * Sizes a box around wrapped text and centres it on the buffer. Example: run passes 96 (three
     * quarters of 128), leaving 96 - 9 - 9 = 78 pixels for text. Two wrapped lines make the box 2
     * * fontHeight + 18 tall at x = (128 - 96) >> 1 = 16. Lines break at commas, exclamation
     * marks, full stops and spaces, and are centred at x 64.
     */
    private void drawTextBox(String text, int textwidth) {
        int width = textwidth - GameData.frameSizes[2] - GameData.frameSizes[3];
        int height = GameData.fontHeight * DrawUtil.wrapLines(text, GameData.font, width, ",!. ").size() + GameData.frameSizes[0] + GameData.frameSizes[1];
        this.drawFilledFrame(this.graphics, (GameData.screenWidth - textwidth) >> 1, (GameData.screenHeight - height) >> 1, textwidth, height, GameData.colorTable[0]);
        DrawUtil.drawWrappedText(this.graphics, text, GameData.screenWidth / 2, (GameData.screenHeight - height) / 2 + GameData.frameSizes[0], width, 17, 16777215);
    }

    /**
     * Draws value right-aligned in a field of digits cells, each 8 pixels wide. It starts with the
     * last digit at x + (digits - 1) * 8 and moves left. The do-while draws a single 0 for value
     * 0. Example: 305 with digits 4 puts 5 at x + 24, 0 at x + 16 and 3 at x + 8, leaving the
     * first cell empty. A value longer than the field runs left of x.
     */
    public final void drawNumber(int x, int y, int value, int digits) {
        int position = digits - 1;

        do {
            this.drawDigit(x + position * 8, y, value % 10);
            value /= 10;
            --position;
        } while (value > 0);

    }

    /**
     * numberImage is a row of 8 by 8 glyphs, with digit d at source x = d * 8.
     */
    private void drawDigit(int x, int y, int digit) {
        DrawUtil.drawImageRegion(this.graphics, this.numberImage, digit * 8, 0, x, y, 8, 8);
    }

    /**
     * Also clears lastPressedKey and lastPressTime, so the next press of any known key always
     * passes keyPressed's repeat filter.
     */
    public final void resetInput() {
        this.keyMask = 0;
        this.lastPressedKey = 0;
        this.lastPressTime = 0L;
    }

    /**
     * Each visible frame first resolves transitions, then lets the current screen update and draw,
     * then draws the message box, corner texts and wipe cells over it, and finally repaints.
     */
    public final void run() {
        long lastFrameTime = System.currentTimeMillis();

        while(this.running) {
            try {
                long now;
                // While hidden, nothing updates or draws until showNotify clears hidden.
                if (!this.mid.hidden) {
                    ++this.frameCount;
                    int step;
                    // The fade path replaces the whole frame: no screen update, wipe or overlay
                    // runs until it finishes. Example: from 128 the step is 2. It grows as the
                    // fade proceeds and reaches the cap of 10 once fadeProgress is 80 or less,
                    // since (128 - 80) / 6 + 2 = 10.
                    if (this.fadeProgress > 0) {
                        if ((step = (GameData.screenWidth - this.fadeProgress) / 6 + 2) > 10) {
                            step = 10;
                        }

                        this.fadeProgress -= step;
                        if (this.fadeProgress <= 0) {
                            this.fadeProgress = 0;
                            this.changeState(this.requestedState);
                            this.requestedState = 1;
                            // continue skips the repaint and the frame sleep, so the next pass
                            // starts at once.
                            continue;
                        }
                    }else {
                        // Checked before the screen update, so a wipe that finished covering last
                        // frame switches state now, while the screen is black. A new request
                        // starts a wipe only when none is running.
                        if (this.wipePhase == 2 && this.nextState != 1) {
                            this.changeState(this.nextState);
                            this.nextState = 1;
                        } else if (this.wipePhase == 0 && this.requestedState != 1) {
                            this.nextState = this.requestedState;
                            this.wipePhase = 1;
                        }

                        try {
                            if (this.state == 2) {
                                // The menu is not updated while a wipe toward state 2 is pending.
                                if (this.mainMenu != null && this.nextState != 2) {
                                    this.requestedState = this.mainMenu.update();
                                }
                            } else if (this.state == 3) {
                                if (this.dialogScreen != null) {
                                    this.requestedState = this.dialogScreen.update();
                                }
                            } else if (this.state == 4 || this.state == 9) {
                                if (this.menuInput != null) {
                                    this.requestedState =this.menuInput.update();
                                }
                            } else if (this.state == 6) {
                                if (this.mapScreen != null) {
                                    this.requestedState = this.mapScreen.render();
                                }
                            }  else if (this.state == 10) {
                                if (this.storyScreen != null) {
                                    this.requestedState = this.storyScreen.drawStory();
                                }
                            }else if (this.state == 7) {
                                if (this.townMenu != null) {
                                    this.requestedState = this.townMenu.render();
                                }
                            } else if (this.state == 8 && this.battleScreen != null) {
                                this.requestedState = this.battleScreen.tick();
                            }

                            if(requestedState==10){
                                System.out.println("bfgfgrrrrrrrrrrrrrrrrrrr");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (this.messagesVisible && this.wipePhase == 0) {
                            this.drawTextBox(this.pendingMessage, GameData.screenWidth * 3 / 4);
                        }

                        this.drawMessages();
                        if (this.wipePhase > 0) {
                            // run always uses mode 1, the grid of squares.
                            this.drawTransition((byte)1);
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                    now = System.currentTimeMillis();

                    // Paces the loop to at most one frame per 50 ms, about 20 per second. It
                    // sleeps for the rest of the 50 ms, or only yields when the frame ran longer.
                    try {
                        if (now - lastFrameTime < 50L) {
                            Thread.sleep(50L - (now - lastFrameTime));
                        } else {
                            Thread.yield();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Taken after the sleep, so the next frame's budget counts from its own start.
                    lastFrameTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.mid.quit();
    }

    /**
     * run resumes updating on its next pass. lastFrameTime was not updated while hidden, so after
     * a pause longer than 50 ms that first frame yields instead of sleeping.
     */
    public final void showNotify() {
        this.mid.hidden = false;
    }

    /**
     * Each call starts a new thread running run.
     */
    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

}
