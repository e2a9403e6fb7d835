/*
 * Runs the story dialogue screen. Each update() first applies any queued chapter row, then either
 * plays a scene transition from an off-screen buffer or draws the scene, portrait, typed text,
 * choice box and pause menu and then handles keys. Chapter rows are five-int records in
 * ChapterData.chapterTable: column 0 gives the row kind, 1 the scene, 2 the character, 3 the index
 * into lines, and 4 the next row or choice table. Levels above 0 load their text and rows from
 * resources, while level 0 uses the built-in default table. Progress, sound and pending dialog
 * state live on the shared GameScreen and its saveData.
 */
package app.nurture;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
    /**
     * The current row's line after %char% substitution and comma replacement; it is wrapped into
     * wrappedLines.
     */
    String text;
    /**
     * Index into ChapterData.rowTable, taken from column 4 of a choice row.
     */
    int chapterIndex;
    GameScreen game;
    /**
     * Row being shown. loadNextRow compares it with nextRow to detect scene and character changes.
     */
    int[] currentRow;
    int[] nextRow;
    /**
     * Set by the constructor, changeScene and handleInput, and cleared by loadNextRow once the row
     * is applied.
     */
    int nextRowIndex;
    /**
     * Number of characters already revealed on the wrapped line at firstLine + lineOffset, minus
     * one.
     */
    byte charIndex;
    byte lineOffset;
    byte firstLine;
    /**
     * True once the visible line is fully shown; the next advance key then moves on instead of
     * completing the text.
     */
    boolean textDone;
    Vector wrappedLines;
    /**
     * Pixel height reserved at the bottom of the screen for the text panel; every text and
     * portrait position is measured from it.
     */
    int panelHeight;
    /**
     * Off-screen image of screen width and 160 pixels high. drawToBuffer fills it and update()
     * blits it during transitions.
     */
    Image buffer;
    /**
     * Zero when the portrait is at rest. Otherwise it starts at 1 and grows by 2 per handled
     * frame: 1, 3, …, 13, and then 15 resets it to 0.
     */
    int slideOffset;
    boolean hideCharacter;
    boolean transitioning;
    /**
     * Transition effect in the range 0 to 5, passed to DrawUtil.blit.
     */
    byte effect;
    Image sceneImage;
    Image characterImage;
    /**
     * Menu slide speed in pixels per frame: positive slides in (menuX decreases), negative slides
     * out, and zero is still.
     */
    int slideSpeed;
    boolean hasChoices;
    /**
     * Cursor index shared by the pause menu and the choice box.
     */
    byte menuSelection;
    int choiceWidth;
    int choiceHeight;
    boolean soundMenu;
    /**
     * Pause menu box size and its left edge; menuX starts off screen at screenWidth.
     */
    int menuBoxHeight;
    int menuLabelWidth;
    int menuX;
    boolean menuOpen;
    /**
     * handleInput treats index 0 as close, 1 as the sound toggle, 2 as save and 3 as the exit
     * prompt.
     */
    String[] menuItems = {"\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5b58\u6863", "\u9000\u51fa"};
    Vector lines;
    int[][] chapters;
    Image buttonImage;
    /**
     * When true, dismissing a message clears the soft-key labels even while the menu is open.
     */
    boolean isFinal = false;

    /**
     * A failed image load is swallowed and leaves that field null. After the pending state is
     * handled, the starting row is chosen: a just-loaded chapter starts at row 1; otherwise the
     * saved level is reloaded and play resumes at the saved chapterRow, or, at level 0, at a row
     * picked from the saved stage.
     */
    public DialogScreen(GameScreen gameScreen) {
        this.hideCharacter = false;
        this.text = "";
        this.isFinal = false;
        this.slideOffset = 0;
        this.game = gameScreen;
        this.menuOpen = false;
        this.panelHeight = 56;
        // One fixed label width plus the horizontal frame sizes is used for every menu entry.
        this.menuLabelWidth = GameData.font.stringWidth("\u72b6\u6001") + GameData.frameSizes[2] + GameData.frameSizes[3];
        // One font line per item plus the vertical frame sizes; with four items, fontHeight 12 and
        // frame sizes of 3, that is 48 + 6 = 54.
        this.menuBoxHeight = GameData.fontHeight * this.menuItems.length + GameData.frameSizes[0] + GameData.frameSizes[1];
        this.menuX = GameData.screenWidth;
        try {
            this.buttonImage = Image.createImage("/image/button.png");
            this.buffer = Image.createImage(GameData.screenWidth, 160);
        } catch (Exception e) {
        }
        // Choice tables are reset to the defaults each time the screen is built.
        ChapterData.rowTable = ChapterData.defaultRowTable;
        // state 5 starts the given chapter from its first row, state 4 restarts the prologue at the given stage
        boolean chapterLoaded = false;
        // State 3 only clears the flag and then resumes from saveData as if nothing were pending.
        if (this.game.pendingDialog == 3) {
            this.game.pendingDialog = 0;
        } else if (this.game.pendingDialog == 5) {
            loadChapter(this.game.pendingChapter);
            chapterLoaded = true;
            this.game.pendingDialog = 0;
        } else if (this.game.pendingDialog == 4) {
            // Forcing level 0 here sends control to the else branch below, which reloads level 0
            // and calls changeScene with this stage.
            this.game.saveData.level = 0;
            this.game.saveData.stage = this.game.pendingChapter;
            this.game.pendingDialog = 0;
        }
        if (chapterLoaded) {
            // currentRow is set to row 0, so that the first loadNextRow compares the new row's
            // scene and character against row 0.
            this.currentRow = ChapterData.chapterTable[0];
            this.nextRowIndex = 1;
        } else {
            loadChapter(this.game.saveData.level);
            this.currentRow = ChapterData.chapterTable[0];
            if (this.game.saveData.level != 0) {
                this.nextRowIndex = this.game.saveData.chapterRow;
            } else {
                changeScene(this.game.saveData.stage, true);
            }
        }
    }

    /**
     * Scene 0 clears the background. Otherwise it loads /image/sceneN.png; if that load fails, the
     * previous image stays.
     */
    private void loadScene(int scene) {
        if (scene == 0) {
            this.sceneImage = null;
            return;
        }
        try {
            this.sceneImage = Image.createImage(new StringBuffer().append("/image/scene").append(scene).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * Character 0 removes the portrait. Otherwise it loads /image/charN.png; if that load fails,
     * the previous portrait stays.
     */
    private void loadCharacter(int character) {
        if (character == 0) {
            this.characterImage = null;
            return;
        }
        try {
            this.characterImage = Image.createImage(new StringBuffer().append("/image/char").append(character).append(".png").toString());
            Image.createImage(new StringBuffer().append("/image/charact").append(character).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * The choice count is the choice table's length divided by rowWidth; for example, 15 entries
     * with a rowWidth of 5 give 3 choices. The box height is one font line per choice plus the
     * vertical frame sizes, and the cursor restarts at the first choice.
     */
    private void setupChoices() {
        this.chapterIndex = this.currentRow[4];
        int length = ChapterData.rowTable[this.chapterIndex].length / ChapterData.rowWidth;
        this.hasChoices = true;
        this.menuSelection = (byte) 0;
        this.choiceWidth = 0;
        this.choiceWidth += (GameData.frameSizes[2] + GameData.frameSizes[3]);
        this.choiceHeight = (GameData.fontHeight * length) + GameData.frameSizes[0] + GameData.frameSizes[1];
    }

    /**
     * Called by update() with nextRow already fetched. It applies scene and character changes,
     * prepares the new text for typing, and then makes nextRow current.
     */
    private void loadNextRow() {
        if (this.currentRow[1] != this.nextRow[1]) {
            changeScene(this.nextRow[1], false);
        }
        if (this.currentRow[2] != this.nextRow[2]) {
            loadCharacter(this.nextRow[2]);
            // The slide-in only starts when a portrait appears, not when it is removed.
            if (this.nextRow[2] != 0) {
                this.slideOffset = 1;
            }
        }
        // The text comes from lines, which only loadChapter fills for levels above 0. The %char%
        // placeholder becomes the player's name.
        this.text = this.game.saveData.level <= 0 ? null : DrawUtil.replace((String) this.lines.elementAt(this.nextRow[3]), "%char%", this.game.saveData.playerName);
        // ASCII commas are replaced with the full-width comma before wrapping.
        this.text = DrawUtil.replace(this.text, ",", "\uff0c");
        if (this.game.pendingDialog == 2) {
            this.game.pendingDialog = 0;
        }
        // Besides the left and right panel margins, 14 pixels are kept free for the blinking
        // button cell that drawFrame draws at the panel's right edge.
        int wrapWidth = GameData.screenWidth - GameData.panelMargins[2] - GameData.panelMargins[3] - 14;
        // Lines may break at a space, comma or colon.
        this.wrappedLines = DrawUtil.wrapLines(this.text, GameData.font, wrapWidth, " ,:");
        // Typing restarts on the first wrapped line.
        this.charIndex = (byte) 0;
        this.lineOffset = (byte) 0;
        this.firstLine = (byte) 0;
        this.textDone = false;
        // The row is switched only after the scene and character comparisons above, since they
        // compare the old currentRow with nextRow. Afterwards both name the same row, and
        // chapterRow holds it as the resume point.
        this.game.saveData.chapterRow = this.nextRowIndex;
        this.currentRow = ChapterData.chapterTable[this.game.saveData.chapterRow];
        this.nextRowIndex = 0;
    }

    /**
     * Passing true shows the menu at once at its rest position, with no slide. Passing false acts
     * as a toggle: an open, still menu starts sliding out at -10, an open menu that is already
     * sliding is left alone, and a closed menu opens sliding in at 10 from wherever menuX is.
     */
    public final void setMenuOpen(boolean open) {
        if (open) {
            this.menuOpen = true;
            this.game.setMessages("\u8fd4\u56de", "\u786e\u8ba4");
            this.menuX = GameData.screenWidth - 2 - this.menuLabelWidth;
            this.slideSpeed = 0;
            this.menuSelection = (byte) 0;
        } else if (this.menuOpen) {
            if (this.slideSpeed == 0) {
                this.slideSpeed = -10;
            }
        } else {
            this.menuOpen = true;
            this.game.setMessages("\u8fd4\u56de", "\u786e\u8ba4");
            this.menuSelection = (byte) 0;
            this.slideSpeed = 10;
        }
    }

    /**
     * Picks a random effect index from a Random newly seeded with the current time, then paints
     * the background and footer directly to the game graphics.
     */
    private void startTransition() {
        this.effect = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        drawBackground();
        this.game.drawFooter();
    }

    private void changeScene(int stage, boolean transition) {
        // A transition begins only while no wipe and no transition runs. The buffer is
        // redrawn with the new scene only while transitioning, and update() blits it until the
        // effect finishes.
        if (this.game.wipePhase == 0 && !this.transitioning) {
            this.transitioning = true;
            startTransition();
        }
        // Only the level 0 prologue picks a start row from the stage: stage 1 starts at row 5 and
        // stage 2 at row 14. Other stages leave nextRowIndex unchanged.
        if (this.game.saveData.level == 0 && transition) {
            switch (stage) {
                case 1:
                    this.nextRowIndex = 5;
                    break;
                case 2:
                    this.nextRowIndex = 14;
                    break;
            }
        }
        // The new scene is loaded before drawToBuffer so that the transition buffer shows it.
        loadScene(stage);
        if (this.transitioning) {
            drawToBuffer();
        }
        // The stage is saved so that a later constructor run at level 0 can pick the start row
        // again.
        this.game.saveData.stage = stage;
    }

    /**
     * Drops the image references and asks for garbage collection. Within this class, only the
     * constructor creates buffer and buttonImage again.
     */
    public final void releaseImages() {
        this.buffer = null;
        this.buttonImage = null;
        this.characterImage = null;
        this.sceneImage = null;
        System.gc();
    }

    // returns 1 to stay on this screen, 2 to quit, 6 or 8 when the chapter ends
    private byte handleInput() {
        // While a message is shown, keys only dismiss it. On the exit prompt either answer returns
        // 2, and yes saves first.
        if (this.game.messagesVisible) {
            // The exit prompt is recognised by the menu being open with its last item selected.
            // Keys other than the four checked leave the prompt showing.
            if (this.menuOpen && this.menuSelection == this.menuItems.length - 1) {
                if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
                    this.game.saveData.save();
                    this.game.messagesVisible = false;
                    this.game.setMessages("", "");
                    return (byte) 2;
                } else if (this.game.consumeKey(262144, true)) {
                    this.game.messagesVisible = false;
                    this.game.setMessages("", "");
                    return (byte) 2;
                }
            } else if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
                if (this.menuOpen && !this.isFinal) {
                    this.game.setMessages("\u8fd4\u56de", "\u786e\u8ba4");
                } else {
                    this.game.setMessages("", "");
                }
                this.game.messagesVisible = false;
            }
            return (byte) 1;
        }
        // Because setMenuOpen(false) opens a closed menu, this key opens the pause menu with a
        // slide-in.
        if (!this.menuOpen && this.game.consumeKey(131072, true)) {
            setMenuOpen(false);
        }
        // Starting from 1, seven handled frames bring the offset to 15, where it resets to 0 and
        // the portrait comes to rest.
        if (this.slideOffset > 0) {
            this.slideOffset += 2;
            if (this.slideOffset >= 15) {
                this.slideOffset = 0;
            }
        }
        if (this.menuOpen) {
            // In the sound submenu, key 262144 closes it and the four direction-style keys each
            // flip soundOn. The confirm check below still runs on the same call and can also close
            // the submenu.
            if (this.soundMenu) {
                if (this.game.consumeKey(262144, true)) {
                    this.soundMenu = false;
                } else if (this.game.consumeKey(2048, true) || this.game.consumeKey(16, true) || this.game.consumeKey(8192, true) || this.game.consumeKey(64, true)) {
                    // Turning soundOn on restarts track 0, and update()
                    // keeps that track playing while the flag is set.
                    this.game.saveData.soundOn = !this.game.saveData.soundOn;
                    if (this.game.saveData.soundOn) {
                        this.game.music.stopAll();
                        this.game.music.play((byte) 0);
                    } else {
                        this.game.music.stopAll();
                    }
                }
            }
            if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
                if (this.game.messagesVisible) {
                    this.game.messagesVisible = false;
                    if (this.isFinal) {
                        this.game.setMessages("", "");
                    } else {
                        this.game.setMessages("\u8fd4\u56de", "\u786e\u8ba4");
                    }
                } else if (this.soundMenu) {
                    this.soundMenu = false;
                } else {
                    switch (this.menuSelection) {
                        case 0:
                            setMenuOpen(false);
                            break;
                        case 1:
                            this.soundMenu = true;
                            break;
                        case 2:
                            // Save shows a confirmation message. The next call dismisses it
                            // through the message block at the top.
                            this.game.saveData.save();
                            this.game.pendingMessage = "\u5b58\u6863\u5b8c\u6bd5";
                            this.game.messagesVisible = true;
                            this.game.setMessages("", "\u786e\u8ba4");
                            break;
                        case 3:
                            // The exit prompt raised here is answered on later calls by the block
                            // at the top, which returns 2.
                            this.game.messagesVisible = true;
                            this.game.pendingMessage = "\u9000\u51fa\u524d\u662f\u5426\u5b58\u6863?";
                            this.game.setMessages("\u5426", "\u662f");
                            break;
                    }
                }
            } else if (this.game.consumeKey(16384, true) || this.game.consumeKey(256, true)) {
                // Moving down wraps from the last item to the first. Leaving index 1 closes the
                // sound submenu.
                this.menuSelection = (byte) ((this.menuSelection + 1) % this.menuItems.length);
                if (this.menuSelection != 1) {
                    this.soundMenu = false;
                }
            } else if (this.game.consumeKey(1024, true) || this.game.consumeKey(4, true)) {
                // Adding the length before subtracting keeps the value non-negative, so 0 wraps to
                // 3.
                this.menuSelection = (byte) (((this.menuSelection + this.menuItems.length) - 1) % this.menuItems.length);
                if (this.menuSelection != 1) {
                    this.soundMenu = false;
                }
            } else if (this.game.consumeKey(262144, true)) {
                setMenuOpen(false);
            }
        } else if (this.slideOffset != 0) {
        } else {
            // Any of these five keys advances the text. If the line is already complete, it
            // scrolls to the next wrapped line or acts on the row kind. If the line is still
            // typing, the same keys complete it at once.
            if (this.game.consumeKey(262144, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true) || this.game.consumeKey(16384, true) || this.game.consumeKey(256, true)) {
                if (this.textDone) {
                    this.textDone = false;
                    // A further wrapped line exists, so firstLine moves down one line and typing
                    // restarts on it.
                    if ((this.firstLine + this.lineOffset) + 1 < this.wrappedLines.size()) {
                        this.firstLine = (byte) (this.firstLine + 1);
                        this.lineOffset = (byte) 0;
                        this.charIndex = (byte) 0;
                    } else if (this.currentRow[0] == 1) {
                        // Kind 1 jumps to the row in column 4. A target of 0 ends the chapter for
                        // levels 1 to 6, with level 3 returning 8 and the others 6.
                        this.nextRowIndex = this.currentRow[4];
                        if (this.nextRowIndex == 0) {
                            if (this.game.saveData.level == 1) {
                                return (byte) 6;
                            }
                            if (this.game.saveData.level == 2) {
                                return (byte) 6;
                            }
                            if (this.game.saveData.level == 3) {
                                return (byte) 8;
                            }
                            if (this.game.saveData.level == 4) {
                                return (byte) 6;
                            }
                            if (this.game.saveData.level == 5) {
                                return (byte) 6;
                            }
                            if (this.game.saveData.level == 6) {
                                return (byte) 6;
                            }
                        }
                    } else if (this.currentRow[0] == 5) {
                        // Kind 5 calls changeScene for stage 1, which at level 0 queues row 5.
                        changeScene(1, true);
                    } else if (this.currentRow[0] == 2) {
                        setupChoices();
                        this.textDone = true;
                    }
                    return (byte) 1;
                }
                // lineOffset is only ever raised in drawFrame when it is already nonzero, so it
                // stays 0 and a single wrapped line is shown at a time; this branch shows that
                // line in full.
                this.lineOffset = (byte) 0;
                this.lineOffset = this.lineOffset > (this.wrappedLines.size() - this.firstLine) - 1 ? (byte) ((this.wrappedLines.size() - this.firstLine) - 1) : this.lineOffset;
                this.charIndex = (byte) 0;
                this.textDone = true;
                if (this.lineOffset == (this.wrappedLines.size() - 1) - this.firstLine && this.currentRow[0] == 2) {
                    setupChoices();
                }
                return (byte) 1;
            }
        }
        return (byte) 1;
    }

    /**
     * The level is stored before loading, so it changes even if reading fails. A text file holds a
     * short count followed by that many UTF strings, and a chapter file holds a short row count
     * followed by five ints per row. chapterTable is replaced only after both files have been read
     * completely; an IOException leaves the previous table in place.
     */
    private void loadChapter(int level) {
        this.game.saveData.level = level;
        if (level == 0) {
            // Level 0 keeps lines untouched and uses the built-in rows.
            ChapterData.chapterTable = ChapterData.defaultTable;
            return;
        }
        try {
            DataInputStream textStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/image/txt").append(level).append(".config").toString()));
            short textCount = textStream.readShort();
            if (this.lines == null) {
                this.lines = new Vector();
            } else {
                this.lines.removeAllElements();
            }
            for (int n = 0; n < textCount; n++) {
                this.lines.addElement(textStream.readUTF());
            }
            textStream.close();
            DataInputStream rowStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/image/").append(level).append(".chap").toString()));
            short rowCount = rowStream.readShort();
            this.chapters = new int[rowCount][5];
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < 5; column++) {
                    this.chapters[row][column] = rowStream.readInt();
                }
            }
            rowStream.close();
            ChapterData.chapterTable = this.chapters;
        } catch (IOException e) {
        }
    }

    /**
     * Clears the whole screen to black and draws the scene at the top-left corner; anchor 20 is
     * TOP | LEFT in MIDP.
     */
    private void drawBackground() {
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (this.sceneImage != null) {
            this.game.graphics.drawImage(this.sceneImage, 0, 0, 20);
        }
    }

    /**
     * Renders the same background into the transition buffer rather than onto the screen.
     */
    private void drawToBuffer() {
        Graphics graphics = this.buffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        if (this.sceneImage != null) {
            graphics.drawImage(this.sceneImage, 0, 0, 20);
        }
        if (this.frameMark != -1) {
            this.frameMark = -1;
        }
    }

    int frameMark = -1;

    /**
     * Draws one frame and also advances state: typing progress, choice setup when the last line
     * finishes, and the menu's slide position, which can close the menu.
     */
    private void drawFrame() {
        int portraitX;
        int nameX = 0;
        drawBackground();
        if (!this.hideCharacter && this.characterImage != null) {
            if (this.slideOffset == 0) {
                // Side -1 places the portrait 4 pixels from the left edge; any other value places
                // it 4 pixels from the right edge.
                portraitX = ChapterData.sides[this.currentRow[2]] == -1 ? 4 : (GameData.screenWidth - 4) - this.characterImage.getWidth();
            } else {
                // the portrait slides in from its side of the screen
                if (ChapterData.sides[this.currentRow[2]] == -1) {
                    // On the left side, x = 4 × offset − 56: offset 1 gives −52 and offset 13
                    // gives −4, after which the rest position of 4 is used. The right side mirrors
                    // this.
                    portraitX = (0 + (4 * this.slideOffset)) - 56;
                } else {
                    portraitX = (GameData.screenWidth + 56) - (4 * this.slideOffset) - this.characterImage.getWidth();
                }
            }
            // The portrait's bottom sits 4 pixels above the name tag, which sits above the panel;
            // the 15-pixel shift is also applied to the name tag.
            this.game.graphics.drawImage(this.characterImage, portraitX, (((GameData.screenHeight - this.panelHeight) - this.characterImage.getHeight()) - 4) - GameData.fontHeight - GameData.frameSizes[0] - GameData.frameSizes[1] + 15, 20);
            if (this.slideOffset == 0) {
                // The tag width is measured from one fixed string, so every name gets the same tag
                // size.
                int stringWidth = GameData.font.stringWidth("\u7eb3\u5c3c\u4e9a\u738b") + GameData.frameSizes[2] + GameData.frameSizes[3];
                int nameHeight = GameData.fontHeight + GameData.frameSizes[0] + GameData.frameSizes[1];
                // The tag stays at x 0 unless the portrait rests on the right side.
                if (portraitX != 4) {
                    nameX = GameData.screenWidth - stringWidth;
                }
                int nameY = ((GameData.screenHeight - this.panelHeight) - 2) - GameData.fontHeight - GameData.frameSizes[0] - GameData.frameSizes[1];
                this.game.drawFrame(this.game.graphics, nameX, nameY + 15, stringWidth, nameHeight);
                this.game.graphics.setColor(16777215);
                // Anchor 17 is TOP | HCENTER, so the name is centred in the tag.
                this.game.graphics.drawString(GameData.characterNames[this.currentRow[2]], (stringWidth / 2) + nameX, nameY + GameData.frameSizes[0] + 15, 17);
            }
        }
        this.game.drawFooter();
        // The text is hidden while the portrait slides in.
        if (this.hideCharacter || this.slideOffset != 0) {
            return;
        }
        this.game.graphics.setColor(16777215);
        String line = null;
        for (int n = 0; n < this.lineOffset + 1; n++) {
            line = (String) this.wrappedLines.elementAt(this.firstLine + n);
            if (!this.textDone && n == this.lineOffset) {
                try {
                    // While typing, charIndex + 1 characters are shown. If that count runs past
                    // the line's end, the exception is swallowed and the full line is drawn.
                    line = line.substring(0, this.charIndex + 1);
                } catch (Exception e) {
                }
            }
            this.game.graphics.setColor(16777215);
            // Each line sits one font height below the previous one, starting 22 pixels below the
            // panel's top margin.
            this.game.graphics.drawString(line, GameData.panelMargins[2], ((GameData.screenHeight - this.panelHeight) + GameData.panelMargins[0]) + (GameData.fontHeight * n) + 22, 20);
        }
        if (!this.textDone && this.slideOffset == 0) {
            if (this.game.frameCount % 1 == 0) {
                this.charIndex = (byte) (this.charIndex + 1);
            }
            // When charIndex reaches the line length the line counts as done. If it is the last
            // wrapped line of a choice row, the choice box is set up.
            if (this.charIndex == ((String) this.wrappedLines.elementAt(this.firstLine + this.lineOffset)).length()) {
                if (this.lineOffset == 0 || this.lineOffset == (this.wrappedLines.size() - 1) - this.firstLine) {
                    this.textDone = true;
                    if (this.lineOffset == (this.wrappedLines.size() - 1) - this.firstLine && this.currentRow[0] == 2) {
                        setupChoices();
                    }
                } else {
                    this.lineOffset = (byte) (this.lineOffset + 1);
                    this.charIndex = (byte) 0;
                }
            }
        }
        if (this.hasChoices && !this.menuOpen) {
            // The choice box is shifted 25 pixels away from the speaker's side and centred
            // vertically in the area above the panel.
            int sideShift = ChapterData.sides[this.currentRow[2]] == -1 ? 25 : -25;
            int centreX = (GameData.screenWidth - this.choiceWidth) / 2;
            int choiceX = centreX + sideShift;
            int choiceY = (GameData.screenHeight - this.panelHeight - this.choiceHeight) / 2;
            this.game.drawFilledFrame(this.game.graphics, choiceX, choiceY, this.choiceWidth, this.choiceHeight, GameData.colorTable[0]);
            this.game.graphics.setColor(16777215);
            // (frameCount / 3) % 2 × 2 is 0 or 2, so the hand cursor moves 2 pixels every 3
            // frames.
            this.game.graphics.drawImage(this.game.handImage, (choiceX - this.game.handImage.getWidth()) - ((((int) (this.game.frameCount / 3)) % 2) * 2), choiceY + GameData.frameSizes[0] + (GameData.fontHeight * this.menuSelection), 20);
        } else if (!this.textDone || this.menuOpen) {
        } else {
            // frameCount / 2 / 3 % 2 switches between the two 14-pixel cells of the button image
            // every 6 frames.
            DrawUtil.drawImageRegion(this.game.graphics, this.buttonImage, 14 * ((int) (this.game.frameCount / 2 / 3 % 2)), 0, (GameData.screenWidth - GameData.panelMargins[3]) - 14, (GameData.screenHeight - GameData.panelMargins[1]) - 22, 14, 22);
        }
        if (!this.menuOpen) {
            return;
        }
        // With screenWidth 176 and menuLabelWidth 40 the rest position is 134. Sliding in from 176
        // gives 166, 156, 146, 136 and then 126, which is snapped to 133. Sliding out ends once
        // menuX passes screenWidth, which closes the menu and clears the labels.
        if (this.slideSpeed == 0) {
            this.menuX = (GameData.screenWidth - 2) - this.menuLabelWidth;
        } else {
            this.menuX -= this.slideSpeed;
            if (this.menuX < (GameData.screenWidth - 2) - this.menuLabelWidth) {
                this.menuX = ((GameData.screenWidth - 2) - this.menuLabelWidth) - 1;
                this.slideSpeed = 0;
            } else if (this.menuX > GameData.screenWidth) {
                this.slideSpeed = 0;
                this.menuSelection = (byte) 0;
                this.menuOpen = false;
                this.game.setMessages("", "");
            }
        }
        this.game.drawFilledFrame(this.game.graphics, this.menuX, 2, this.menuLabelWidth, this.menuBoxHeight, GameData.colorTable[0]);
        this.game.graphics.setColor(16777215);
        for (int n = 0; n < this.menuItems.length; n++) {
            DrawUtil.drawOutlinedString(this.game.graphics, 16777215, 0, this.menuItems[n], this.menuX + (this.menuLabelWidth / 2), 2 + GameData.frameSizes[0] + (GameData.fontHeight * n), 17);
        }
        // The hand cursor appears only once the menu has stopped sliding.
        if (this.slideSpeed == 0 && this.menuOpen) {
            this.game.graphics.drawImage(this.game.handImage, (this.menuX - this.game.handImage.getWidth()) - ((((int) (this.game.frameCount / 3)) % 2) * 2), 2 + GameData.frameSizes[0] + (GameData.fontHeight * this.menuSelection), 20);
        }
        if (this.soundMenu) {
            // The box width is measured from one fixed label, and the drawn label shows one of two
            // state strings chosen by soundOn.
            int soundWidth = GameData.font.stringWidth("\u58f0\u97f3\u8bbe\u7f6e: < \u5173 > ") + GameData.frameSizes[2] + GameData.frameSizes[3];
            int soundHeight = GameData.fontHeight + GameData.frameSizes[0] + GameData.frameSizes[1];
            this.game.drawFilledFrame(this.game.graphics, (GameData.screenWidth - soundWidth) >> 1, (GameData.screenHeight - soundHeight) >> 1, soundWidth, soundHeight, GameData.colorTable[0]);
            this.game.graphics.setColor(16777215);
            this.game.graphics.drawString(new StringBuffer().append("\u58f0\u97f3\u8bbe\u7f6e: < ").append(this.game.saveData.soundOn ? "\u5f00" : "\u5173").append(" > ").toString(), GameData.screenWidth >> 1, (GameData.screenHeight - GameData.fontHeight) >> 1, 17);
        }
    }

    /**
     * Returns 1 to stay, or the code handleInput gives. Input is only handled on frames with no
     * transition and no wipe.
     */
    public final byte update() {
        // While sound is on, track 0 is restarted whenever it is not playing.
        if (this.game.saveData.soundOn && !this.game.music.isPlaying((byte) 0)) {
            this.game.music.stopAll();
            this.game.music.play((byte) 0);
        }
        // A nonzero nextRowIndex marks a pending row, so row 0 can never be queued as a target. The
        // pending row is applied before this frame is drawn.
        if (this.nextRowIndex != 0) {
            this.nextRow = ChapterData.chapterTable[this.nextRowIndex];
            loadNextRow();
        }
        if (this.transitioning) {
            // blit's result is stored as the new transitioning flag, so the effect keeps running
            // until blit returns false.
            this.transitioning = DrawUtil.blit(this.game.graphics, this.buffer, 0, 0, GameData.screenWidth, GameData.screenHeight - this.panelHeight, this.effect);
            return (byte) 1;
        } else if (this.game.wipePhase == 0) {
            drawFrame();
            return handleInput();
        } else {
            // While the game's wipe runs, each frame picks a new effect and repaints the
            // background and footer.
            startTransition();
            return (byte) 1;
        }
    }
}
