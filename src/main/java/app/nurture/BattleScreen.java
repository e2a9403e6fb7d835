/*
 * Runs a turn-based battle on a small isometric grid between three player units and three enemy
 * units. The constructor loads images, builds the units from save data and the map screen's
 * encounter fields, loads the terrain, and enters state 10. Each frame, tick keeps the music going
 * and draws the battle through render, then passes control to handleInput, a state machine on the
 * byte field state plus the menu, sound, pause and message overlays. Move ranges are written into
 * the shared rangeMap by burstSpread and read back by findPath. advanceTurn and syncUnitFlags hand
 * control between the sides, and updateEnemyTurn drives enemies through the same states 10 to 14
 * that the player uses.
 */
package app.nurture;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The battle states used here are 8 (lost), 9 (won, with a log dialog), 10 (free cursor), 11 (move
 * range shown), 12 (unit walking its path), 13 (attack range shown) and 14 (attack under way).
 * render hides the cursor in states 7, 12 and 14, and setState(7) switches target to action 2.
 */
public final class BattleScreen {

    // ---- map dimensions ----
    byte[][] terrain;
    /**
     * Column count, taken in loadMap from the length of terrain row 0; mapRows is the number of
     * terrain rows, and every grid array here is indexed [row][col].
     */
    int mapCols;
    int mapRows;

    /**
     * Positions the cursor moves to on its own at the start of the battle,
     * each given as {row, column}.
     * Index {@link #scriptIndex} tracks progress through this list.
     */
    int[][] scriptedMoves;
    int scriptIndex;

    /**
     * Read only in the state-9 confirm branch of handleInput, where it is set and cleared around a
     * music call.
     */
    boolean suppressSound;

    // ---- turn state ----
    public boolean retreating;
    /**
     * When true, updateEnemyTurn moves the enemies and player input is mostly ignored.
     */
    boolean enemyTurn;

    // ---- setState: reset cursor and handle state-enter hooks ----

    public final void setState(byte newState) {
        // Each state change puts the menu highlight back on its first entry, so a menu rebuilt for
        // the new state never starts past its end.
        menuIndex = 0;
        state = newState;
        // The line appended here is what the state-9 dialog in render reveals one line at a time.
        if (state == 9) {
            log.addElement("\u6218\u6597\u80dc\u5229!!!");
        } else if (state == 7) {
            target.setAction((byte) 2);
        }
    }

    /**
     * Find a living unit, player or enemy, at grid position (col, row).
     */
    private Unit findUnitAt(int col, int row) {
        // Player units are checked before enemy units, so a player unit wins if both stand on the
        // cell; units with hp at or below zero are skipped as if absent.
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0 && playerUnits[i].col == col
                    && playerUnits[i].row == row) {
                return playerUnits[i];
            }
        }

        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0 && enemyUnits[i].col == col
                    && enemyUnits[i].row == row) {
                return enemyUnits[i];
            }
        }

        // Null means an empty cell; drawSelectedStats then draws no stats.
        return null;
    }

    /**
     * Check if a grid position is occupied by another unit (except the
     * currently selected unit).
     */
    private boolean isOccupied(int col, int row) {
        // The selected unit's own cell counts as free, so the unit may end a move where it
        // started. selectedUnit must be non-null before any call.
        if (selectedUnit.col == col && selectedUnit.row == row) {
            return false;
        }

        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0 && playerUnits[i].col == col
                    && playerUnits[i].row == row) {
                return true;
            }
        }

        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0 && enemyUnits[i].col == col
                    && enemyUnits[i].row == row) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reset the movement-range matrix to zero.
     */
    private void clearMatrix() {
        // Must run before burstSpread, which only overwrites a cell with a larger budget, and
        // before an attack-range fill, which only sets cells to 1; leftover values would otherwise
        // show as reachable.
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                rangeMap[row][col] = 0;
            }
        }
    }

    public BattleScreen(GameScreen game) {
        // Both hold {col, row}: the cell a unit moved from, for undo, and the cell it was sent to.
        moveOrigin = new int[2];
        moveDestination = new int[2];
        enemyTurn = false;
        soundDialogOpen = false;
        paused = false;
        log = new Vector();
        // Default cursor target {row, col}; createUnits replaces it when loadStep is 0, so the
        // assignment has to come before that call.
        scriptedMoves = new int[][] { { 9, 4 } };
        scriptIndex = 0;
        // Indexed by the first byte of each menuItems entry, so the order of these ten labels
        // fixes which text each menu entry shows.
        menuLabels = new String[] {
                "\u653b\u51fb",
                "\u6cbb\u7597",
                "\u79fb\u52a8",
                "\u53d6\u6d88",
                "\u5f85\u673a",
                "\u64a4\u6d88",
                "\u7ed3\u675f\u5f53\u524d\u56de\u5408",
                "\u7cfb\u7edf\u8bbe\u7f6e",
                "\u5267\u60c5\u4fdd\u5b58",
                "\u8fd4\u56de\u4e3b\u83dc\u5355" };
        menuItems = new Vector();
        menuOpen = false;
        messageTimer = 0;
        retreating = false;
        // render moves the unit menu upward when its bottom would pass this value.
        screenBottom = GameData.screenHeight;
        this.game = game;
        suppressSound = false;
        // loadImages and createUnits both read saveData.soldiers and mapScreen, so game has to be
        // assigned first; loadMap must run before the cursor is created and before any range is
        // computed.
        loadImages();
        createUnits();
        loadMap();
        cursor = new MapSprite(this, 6, 6);
        // Subtracted from every sprite position when drawing; with cameraX at -55 a unit at
        // screenX 0 is drawn 55 pixels from the left edge.
        cameraX = -55;
        cameraY = -24;
        blinkTimer = 0;
        // The battle opens in the free-cursor state, where a confirm on a player unit opens its
        // menu.
        setState((byte) 10);
    }

    /**
     * Load the ground, cursor, range images and the unit sprites.
     */
    private void loadImages() {
        try {
            groundImage = Image.createImage("/image/ground.png");
            cursorImage = Image.createImage("/image/cursor.png");
            pathImage = Image.createImage("/image/path.png");
            areaImage = Image.createImage("/image/area.png");
            // Four sprite rows of ten frames each: rows 0 to 2 belong to the three player units,
            // row 3 to the enemy sprite set.
            unitImages = new Image[4][10];

            for (int i = 0; i < unitImages[0].length; i++) {
                // A player sprite row is loaded only when that unit's soldiers count is above
                // zero, so rows for empty slots stay null.
                if (game.saveData.soldiers[0] > 0) {
                    unitImages[0][i] = Image.createImage("/image/charbat0_" + i + ".png");
                }
                if (game.saveData.soldiers[1] > 0) {
                    unitImages[1][i] = Image.createImage("/image/charbat1_" + i + ".png");
                }
                if (game.saveData.soldiers[2] > 0) {
                    unitImages[2][i] = Image.createImage("/image/charbat2_" + i + ".png");
                }
                // Row 3 of unitImages uses the sprite set numbered by mapScreen.enemyType. Any load
                // failure is printed and leaves the remaining images null.
                unitImages[3][i] = Image.createImage("/image/charbat"
                        + game.mapScreen.enemyType + "_" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create player units and enemy units based on encounter type,
     * then collect all of them into the draw order list.
     */
    private void createUnits() {
        // Only loadStep 0 builds the player units here; in every case the enemy units and
        // drawOrder are rebuilt below.
        if (game.loadStep == 0) {
            // When loadStep is 0, the scripted move replaces the default from the constructor, and
            // three player units are built from soldiers.
            scriptedMoves = new int[][] { { 3, 2 } };
            playerUnits = new Unit[3];
            playerUnits[0] = new Unit(this, 0, game.saveData.soldiers[0],
                    0, 2);
            playerUnits[1] = new Unit(this, 1, game.saveData.soldiers[1],
                    0, 3);
            playerUnits[2] = new Unit(this, 2, game.saveData.soldiers[2],
                    0, 4);

            for (int i = 0; i < playerUnits.length; i++) {
                // Facing 3 is the one chosen elsewhere when the target has a larger column, so
                // player units start turned toward increasing columns and enemies, with facing 2,
                // toward decreasing ones.
                playerUnits[i].face((byte) 3);
            }
        }

        // There are always exactly three enemies, one per soldiers slot, placed in rows 2, 3 and
        // 4.
        enemyUnits = new Unit[3];

        for (int i = 0; i < enemyUnits.length; i++) {
            if (game.mapScreen.encounterType == 0) {
                // Enemy value for encounterType 0 is battlesFought * (i + 1) * 20. For example,
                // battlesFought 2 gives 40, 80 and 120.
                enemyUnits[i] = new Unit(this, 3,
                        game.mapScreen.battlesFought * (i + 1) * 20, 5, 2 + i);
            } else {
                // Otherwise enemies use the mapScreen.enemyType sprite set and two thirds of the
                // matching soldiers entry, rounded down. For example, 100 gives 66.
                enemyUnits[i] = new Unit(this, game.mapScreen.enemyType,
                        game.saveData.soldiers[i] * 2 / 3, 5, 2 + i);
            }

            enemyUnits[i].face((byte) 2);
        }

        // Holds every unit, dead or alive; render re-sorts it by screenY each frame and draws only
        // those with hp above zero.
        drawOrder = new Unit[playerUnits.length + enemyUnits.length];
        int index = 0;

        for (int i = 0; i < playerUnits.length; i++) {
            drawOrder[index] = playerUnits[i];
            index++;
        }

        for (int i = 0; i < enemyUnits.length; i++) {
            drawOrder[index] = enemyUnits[i];
            index++;
        }

    }

    /**
     * Parse the terrain data for the current encounter.
     */
    private void loadMap() {
        // Terrain map 0 is used whatever the encounter; the range matrix is sized to match it.
        terrain = MapData.terrainMaps[0];
        mapRows = terrain.length;
        // mapCols comes from row 0 alone, so every terrain row must be at least that long for the
        // loops that use mapCols to stay in bounds.
        mapCols = terrain[0].length;
        rangeMap = new byte[mapRows][mapCols];
    }

    /**
     * Return the movement cost of a terrain tile for burst spreading.
     * Values: 1 = normal, 2 = slow, 3 = very slow, 8 = impassable.
     * Out-of-bounds positions return 100 (blocked).
     */
    private int terrainCost(int row, int col) {
        // For example, a tile of type 6 costs 3, so a unit with 4 budget left enters it with 1
        // left.
        int cost = 0;

        // Positions off the map cost 100, so budget minus cost goes negative for any budget below
        // 100 and burstSpread does not step off the grid.
        if (row < 0 || col < 0 || row >= mapRows || col >= mapCols) {
            cost = 100;
            return cost;
        }

        // default shares the cost-1 branch, so any tile value not listed below costs 1.
        switch (terrain[row][col]) {
        default:
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 7:
        case 11:
        case 16:
        case 17:
        case 18:
        case 21:
        case 22:
        case 26:
        case 27:
        case 28:
        case 29:
            cost = 1;
            break;

        case 2:
        case 25:
        case 31:
        case 32:
            cost = 2;
            break;

        case 6:
        case 30:
            cost = 3;
            break;

        // Cost 8 tiles can only be entered with at least 8 budget remaining, which keeps them out
        // of reach of smaller move ranges.
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 19:
        case 20:
        case 23:
        case 24:
        case 33:
        case 34:
            cost = 8;
            break;
        }

        return cost;
    }

    /**
     * Burst-spread the matrix: starting from (row, col) with budget R, fan out to
     * orthogonal neighbors, reducing R by terrain cost of the tile being entered.
     * Skips direction 'skip' to prevent back-tracking.
     * Marks matrix[row][col] = R when R is larger than the stored value; a few
     * fixed cells are always left at zero.
     */
    private void burstSpread(byte[][] matrix, int row, int col, int budget,
            int skip) {
        // A cell is entered again only when reached with more budget than it already holds, which
        // limits the recursion and leaves each cell with the largest remaining budget. A budget of
        // 0 never marks a cell: with moveRange 3 on cost-1 ground, cells at distance 0, 1 and 2
        // hold 3, 2 and 1, while distance 3 stays 0.
        if (budget <= matrix[row][col]) {
            return;
        }

        matrix[row][col] = (byte) budget;

        // These fixed cells, (5,0), (0,4), (0,5) and (1,5) as (row, col), are forced back to 0
        // after marking, so they are never shown or chosen as destinations, although spreading
        // still continues through them with the budget.
        if (row == 5 && col == 0) {
            matrix[row][col] = 0;
        }

        if (row == 0 && (col == 4 || col == 5) || row == 1 && col == 5) {
            matrix[row][col] = 0;
        }

        // Each recursive call passes the direction pointing back to the cell it came from, so the
        // step straight back is skipped; callers pass -1 to allow all four directions from the
        // start cell.
        int newBudget;

        // left: col-1 (skip dir == 2, i.e. came from the left)
        if (skip != 2 && (newBudget = budget - terrainCost(row, col - 1)) >= 0) {
            burstSpread(matrix, row, col - 1, newBudget, 3);
        }

        // right: col+1 (skip dir == 3, i.e. came from the right)
        if (skip != 3 && (newBudget = budget - terrainCost(row, col + 1)) >= 0) {
            burstSpread(matrix, row, col + 1, newBudget, 2);
        }

        // up: row-1 (skip dir == 0, i.e. came from above)
        if (skip != 0 && (newBudget = budget - terrainCost(row - 1, col)) >= 0) {
            burstSpread(matrix, row - 1, col, newBudget, 1);
        }

        // down: row+1 (skip dir == 1, i.e. came from below)
        if (skip != 1 && (newBudget = budget - terrainCost(row + 1, col)) >= 0) {
            burstSpread(matrix, row + 1, col, newBudget, 0);
        }
    }

    /**
     * Per-frame entry: keeps the battle music playing, draws the screen,
     * then handles input once no message timer is running.
     */
    public final byte tick() {
        // Every return from the wipe and message-timer paths below is this value 1, which keeps
        // the battle running.
        byte returnCode = 1;

        // Battle music track 1 is only restarted when soundOn is set, the state is neither 8 nor
        // 9, the game is not paused, and the track is not already playing. The sound dialog
        // toggles soundOn.
        if (!game.saveData.soundOn || state == 8 || paused
                || state == 9 || game.music.isPlaying((byte) 1)) {
        } else {
            // stopAll before play keeps only one track sounding when the battle track is
            // restarted.
            game.music.stopAll();
            game.music.play((byte) 1);
        }

        // While paused, the pause screen replaces the whole battle drawing and no input is handled
        // except the resume keys.
        if (paused) {
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 0, GameData.screenWidth,
                    GameData.screenHeight);
            // 16777215 is 0xFFFFFF, white; anchor 17 is HCENTER | TOP in MIDP Graphics, so x is
            // the text's centre.
            game.graphics.setColor(16777215);
            game.graphics.drawString("\u6682\u505c\u4e2d",
                    GameData.screenWidth >> 1, GameData.screenHeight / 2 - 16,
                    17);
            game.graphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
                    GameData.screenWidth >> 1, GameData.screenHeight / 2, 17);
        } else if (state == 8) {
            drawGameOver();
        } else {
            render();
        }

        // Input is skipped while game.wipePhase is positive or a message timer runs. The screen is
        // still drawn each frame.
        if (game.wipePhase > 0) {
            return returnCode;
        } else if (messageTimer > 0) {
            // messageTimer counts input passes: a value of 20 set elsewhere keeps messages up for
            // 20 frames, and reaching 0 hides them.
            messageTimer--;
            if (messageTimer == 0) {
                game.messagesVisible = false;
            }
            return returnCode;
        } else {
            return handleInput();
        }
    }

    /**
     * Battle screen input handling — all sub-screen and state branches.
     * Returns 1 to stay in the battle, 2 to leave it, or 6 once a won
     * battle has been confirmed.
     */
    private byte handleInput() {
        // Resolves a pending retreat on the next input pass. game.mid.purchased chooses the
        // state-9 branch with its victory music; otherwise the battle ends in state 8.
        if (retreating) {
            // The retreat flag is set when every player unit falls, and its outcome is read here
            // on the next pass: with purchased set, every living unit is readied and the battle
            // goes to the state-9 victory with track 4; otherwise it goes to state 8 with track 5.
            if (game.mid.purchased) {
                syncUnitFlags();
                enemyTurn = false;
                game.messagesVisible = true;
                messageTimer = 20;
                setState((byte) 9);
                game.music.stopAll();
                game.music.play((byte) 4);
                retreating = false;
                game.mid.purchased = false;

                if (game.saveData.battleCount >= 3) {
                    // showSplash is only called once battleCount is 3 or more.
                    game.mid.showSplash();
                }
            } else {
                setState((byte) 8);
                game.music.stopAll();
                game.music.play((byte) 5);
                retreating = false;
                // Keeps battleCount when it is 1 or more and sets it to 0 otherwise; for example 2
                // stays 2 and -3 becomes 0.
                game.saveData.battleCount = game.saveData.battleCount - 1 >= 0 ? game.saveData.battleCount : 0;
                game.mid.purchased = false;
            }

            return 1;
        }

        // Any of the codes 131072, 4096 or 32 resumes; consumeKey calls joined by || stop at the
        // first one that returns true.
        if (paused) {
            if (game.consumeKey(131072, true)
                    || game.consumeKey(4096, true)
                    || game.consumeKey(32, true)) {
                setPaused(false);
            }

            return 1;
        }

        if (game.messagesVisible) {
            // In the system menu the last entry is action 5, whose prompt leaves menuIndex on it;
            // while that holds, either a confirm code or 262144 clears the messages and returns 2
            // to leave the battle. Any other message is only dismissed by a confirm.
            if (menuIndex == menuItems.size() - 1) {
                if (game.consumeKey(131072, true)
                        || game.consumeKey(4096, true)
                        || game.consumeKey(32, true)) {
                    game.messagesVisible = false;
                    game.setMessages("", "");
                    return 2;
                } else if (game.consumeKey(262144, true)) {
                    game.messagesVisible = false;
                    game.setMessages("", "");
                    return 2;
                }
            } else if (game.consumeKey(131072, true)
                    || game.consumeKey(4096, true)
                    || game.consumeKey(32, true)) {
                game.messagesVisible = false;
                game.setMessages("", "");
            }

            return 1;
        }

        if (menuOpen) {
            // In the sound dialog, 262144 closes it, and the four codes that elsewhere move the
            // cursor in directions 0 and 1 flip soundOn, starting track 0 when it turns on and
            // stopping all music when it turns off.
            if (soundDialogOpen) {
                if (game.consumeKey(262144, true)) {
                    soundDialogOpen = false;
                    game.setMessages("", "");
                } else if (game.consumeKey(2048, true)
                        || game.consumeKey(16, true)
                        || game.consumeKey(8192, true) || game.consumeKey(64,
                        true)) {
                    game.saveData.soundOn = !game.saveData.soundOn;
                    if (game.saveData.soundOn) {
                        game.music.stopAll();
                        game.music.play((byte) 0);
                    } else {
                        game.music.stopAll();
                    }
                }
            }

            if (game.consumeKey(131072, true)
                    || game.consumeKey(4096, true)
                    || game.consumeKey(32, true)) {
                if (game.messagesVisible) {
                    game.messagesVisible = false;
                } else if (soundDialogOpen) {
                    soundDialogOpen = false;
                    game.setMessages("", "");
                } else {
                    // The second byte of each menu entry is its action code; the first byte only
                    // chooses the label.
                    switch (((byte[]) menuItems.elementAt(menuIndex))[1]) {
                    case 0:
                        // Action 0: fills rangeMap with remaining move budgets from the selected
                        // unit, starting with moveRange, and switches to state 11 to show them.
                        clearMatrix();
                        burstSpread(rangeMap, selectedUnit.row,
                                selectedUnit.col, selectedUnit.moveRange, -1);
                        setState((byte) 11);
                        menuOpen = false;
                        break;

                    case 1:
                        // Action 1: the distance test is Manhattan distance, and the cursor is
                        // sent to the first living enemy in range. The range fill marks every cell
                        // within attackRange except the unit's own; attackRange 1 marks the four
                        // orthogonal neighbours. With no enemy in range the unit spends its action
                        // instead.
                        boolean inRange = false;

                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (enemyUnits[i].hp > 0
                                    && Math.abs(selectedUnit.col
                                            - enemyUnits[i].col)
                                            + Math.abs(selectedUnit.row
                                                    - enemyUnits[i].row) <= selectedUnit.attackRange) {
                                inRange = true;
                                cursor.setTarget(enemyUnits[i].row,
                                        enemyUnits[i].col);
                                break;
                            }
                        }

                        if (inRange) {
                            clearMatrix();

                            for (int col = 0; col < mapCols; col++) {
                                for (int row = 0; row < mapRows; row++) {
                                    if (Math.abs(selectedUnit.col - col)
                                            + Math.abs(selectedUnit.row
                                                    - row) <= selectedUnit.attackRange
                                            && Math.abs(selectedUnit.col - col)
                                                    + Math.abs(selectedUnit.row
                                                            - row) != 0) {
                                        rangeMap[row][col] = 1;
                                    }
                                }
                            }

                            setState((byte) 13);
                        } else {
                            selectedUnit.canAct = false;

                            setState((byte) 10);
                        }

                        menuOpen = false;
                        break;

                    case 2:
                        // Action 2: advanceTurn also clears canAct, returns the cursor to the unit
                        // and resets the state to 10.
                        selectedUnit.canAct = false;

                        advanceTurn();

                        menuOpen = false;
                        break;

                    case 3:
                        menuOpen = false;
                        break;

                    case 4:
                        // Action 4 ends the player's turn. advanceTurn runs while enemyTurn is
                        // already true, so it selects the first living enemy that can act;
                        // syncUnitFlags afterwards readies every living unit for the coming turn.
                        enemyTurn = true;
                        game.messagesVisible = true;
                        messageTimer = 20;
                        game.pendingMessage = "\u8f6c\u5165\u654c\u4eba\u884c\u52a8\u56de\u5408";
                        advanceTurn();
                        syncUnitFlags();
                        setState((byte) 10);

                        menuOpen = false;
                        break;

                    case 5:
                        // Action 5 returns without closing the menu, so menuIndex stays on this
                        // last entry and the messagesVisible branch can leave the battle on either
                        // answer.
                        game.messagesVisible = true;
                        game.pendingMessage = "\u9000\u51fa\u524d\u662f\u5426\u5b58\u6863(\u53ea\u4fdd\u5b58\u5267\u60c5\u8fdb\u5ea6\u4e0d\u4fdd\u5b58\u6218\u6597\u8fdb\u5ea6)";
                        game.setMessages("\u5426",
                                "\u662f");
                        return 1;

                    case 6:
                        // Action 6 only opens the dialog; the toggle and the close are handled at
                        // the top of this menu branch on later passes.
                        soundDialogOpen = true;
                        game.setMessages("", "\u786e\u5b9a");
                        return 1;

                    case 7:
                        // Action 7 writes the save data and then shows a message with a single
                        // choice.
                        game.saveData.save();
                        game.pendingMessage = "\u5b58\u6863\u5b8c\u6bd5";
                        game.messagesVisible = true;
                        game.setMessages("", "\u786e\u5b9a");
                        return 1;

                    case 8:
                        // Undo only acts in state 12, the state a finished move leaves the game in
                        // while its menu is open.
                        if (state == 12) {
                            setState((byte) 10);
                            // Undo entry (action 8): puts the unit and the cursor back on
                            // moveOrigin, the {col, row} it stood on before the move. The screen
                            // position is recomputed with the same isometric formula used for
                            // drawing.
                            selectedUnit.col = cursor.col = moveOrigin[0];
                            selectedUnit.row = cursor.row = moveOrigin[1];
                            selectedUnit.screenX = cursor.screenX = moveOrigin[0]
                                    * 32 / 2 - moveOrigin[1]
                                    * 32 / 2;
                            selectedUnit.screenY = cursor.screenY = moveOrigin[1]
                                    * 16 / 2 + moveOrigin[0]
                                    * 16 / 2;
                        }

                        menuOpen = false;
                        break;

                    // Unknown action codes keep the menu open.
                    default:
                        return 1;
                    }
                }

                return 1;
            }

            if (game.consumeKey(16384, true)
                    || game.consumeKey(256, true)) {
                // Wraps forward; with 4 entries, index 3 moves to 0.
                menuIndex = (byte) (++menuIndex % menuItems
                        .size());
                return 1;
            }

            if (game.consumeKey(1024, true)
                    || game.consumeKey(4, true)) {
                // Adding size before subtracting keeps the remainder positive; with 4 entries,
                // index 0 gives (4 + 0 - 1) % 4 = 3.
                menuIndex = (byte) ((menuItems.size()
                        + menuIndex - 1) % menuItems.size());
                return 1;
            }

            if (game.consumeKey(262144, true)) {
                // Only the after-move menu ends with action 8, so code 262144 there also undoes
                // the move. For moveOrigin {3, 1} the unit returns to screenX 3*16 - 1*16 = 32 and
                // screenY 1*8 + 3*8 = 32.
                if (((byte[]) menuItems.elementAt(menuItems.size() - 1))[1] == 8) {
                    setState((byte) 10);
                    cursor.col = selectedUnit.col = moveOrigin[0];
                    cursor.row = selectedUnit.row = moveOrigin[1];
                    cursor.screenX = selectedUnit.screenX = moveOrigin[0]
                            * 32 / 2 - moveOrigin[1]
                            * 32 / 2;
                    cursor.screenY = selectedUnit.screenY = moveOrigin[1]
                            * 16 / 2 + moveOrigin[0]
                            * 16 / 2;
                } else {
                    setState((byte) 10);
                }

                menuOpen = false;
            }

            return 1;
        }

        if (damageTimer > 0) {
            // damageTimer counts input passes after a hit and render lifts the damage number one
            // pixel per count; at 12 the hit is resolved.
            damageTimer++;
            if (damageTimer == 12) {
                damageTimer = 0;
                // A target at hp 0 or below gets action 4. If every enemy is down the battle is
                // won at once; if every player unit is down the retreat flag is set for the next
                // pass. Otherwise the target goes back to action 0.
                if (target.hp <= 0) {
                    target.setAction((byte) 4);
                    boolean allDead = true;

                    int i = 0;

                    for (; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) {
                            allDead = false;
                            break;
                        }
                    }

                    if (allDead) {
                        setState((byte) 9);
                        game.music.stopAll();
                        game.music.play((byte) 4);

                        if (game.saveData.battleCount >= 3) {
                            game.mid.showSplash();
                        }

                        // Victory returns before advanceTurn, so the turn is not passed on after
                        // the last enemy falls.
                        return 1;
                    }

                    allDead = true;

                    i = 0;

                    for (; i < playerUnits.length; i++) {
                        if (playerUnits[i].hp > 0) {
                            allDead = false;
                            break;
                        }
                    }

                    if (allDead) {
                        retreating = true;
                        game.mid.startSms((byte) 0);
                    }
                } else {
                    target.setAction((byte) 0);
                }

                // The turn moves on after every resolved hit, both for a player attack and for an
                // enemy attack.
                advanceTurn();
            }
        }

        // stepX and stepY both at -1 are treated everywhere here as the cursor having no move
        // under way, so scripted targets are issued one at a time, each after the previous move
        // ends.
        if (scriptIndex < scriptedMoves.length && cursor.stepX == -1
                && cursor.stepY == -1) {
            cursor.setTarget(scriptedMoves[scriptIndex][0],
                    scriptedMoves[scriptIndex][1]);
            scriptIndex++;
        }

        // The cursor and all living units advance their animations on each pass, before any turn
        // logic below.
        cursor.update();

        int i = 0;

        for (; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                playerUnits[i].update();
            }
        }

        i = 0;

        for (; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0) {
                enemyUnits[i].update();
            }
        }

        // During the enemy turn, updateEnemyTurn drives everything. Player input is ignored
        // except confirm in state 8, which leaves the battle with 2.
        if (enemyTurn) {
            // The enemy side is stepped once per pass; menus and cursor keys are not read during
            // the enemy turn.
            updateEnemyTurn();

            if (state == 8) {
                if (game.consumeKey(131072, true)
                        || game.consumeKey(4096, true)
                        || game.consumeKey(32, true)) {
                    return 2;
                }
            }

            return 1;
        }

        if (game.consumeKey(262144, true)) {
            switch (state) {
            case 13:
                // The last menu entry is read here but not acted on.
                if (((byte[]) menuItems.elementAt(menuItems.size() - 1))[1] == 8) {
                }
                // fall through
            case 11:
                // menuItems is left as it was, so the unit's previous menu reopens with its first
                // entry highlighted.
                setState((byte) 10);
                cursor.col = selectedUnit.col;
                cursor.row = selectedUnit.row;
                cursor.screenX = selectedUnit.screenX;
                cursor.screenY = selectedUnit.screenY;
                menuOpen = true;
                break;
            }
        } else {
            switch (state) {
            case 8:
                break;

            case 9:
                if (!game.consumeKey(131072, true)
                        && !game.consumeKey(4096, true)
                        && !game.consumeKey(32, true)) {
                    break;
                }

                // Victory confirm: the battle adds 10 soul and writes the surviving troops back
                // before returning 6.
                suppressSound = true;
                if (suppressSound) {
                    game.music.play((byte) 0);
                }
                suppressSound = false;
                game.music.play((byte) 0);
                game.saveData.soul += 10;
                // Surviving troop counts of the three player units are written back to soldiers,
                // in the same order they were created from.
                game.saveData.soldiers[0] = playerUnits[0].troops;
                game.saveData.soldiers[1] = playerUnits[1].troops;
                game.saveData.soldiers[2] = playerUnits[2].troops;

                if (game.mapScreen.encounterType == 0) {
                    // For encounter type 0 the map cell at the hero's position gets building value
                    // 1.
                    game.mapScreen.map.setBuilding(game.saveData.heroX,
                            game.saveData.heroY, (byte) 1);
                }

                return 6;

            case 10:
            case 11:
            case 13:
                // The four pairs of codes move the cursor in directions 2, 3, 0 and 1; each pass
                // handles one key and returns.
                if (game.consumeKey(1024, true)
                        || game.consumeKey(4, true)) {
                    cursor.move((byte) 2);
                    return 1;
                }

                if (game.consumeKey(16384, true)
                        || game.consumeKey(256, true)) {
                    cursor.move((byte) 3);
                    return 1;
                }

                if (game.consumeKey(2048, true)
                        || game.consumeKey(16, true)) {
                    cursor.move((byte) 0);
                    return 1;
                }

                if (game.consumeKey(8192, true)
                        || game.consumeKey(64, true)) {
                    cursor.move((byte) 1);
                    return 1;
                }

                // This block runs when no confirm code arrived or the cursor is still moving. In
                // states 11 and 13, code 262144 or -21 then puts the cursor back on the selected
                // unit and reopens its menu; everything else is ignored.
                if (!game.consumeKey(131072, true)
                        && !game.consumeKey(4096, true)
                        && !game.consumeKey(32, true)
                        || cursor.stepX != -1
                        || cursor.stepY != -1) {
                    if (!game.consumeKey(262144, true)
                            && !game.consumeKey(-21, true)
                            || state != 11 && state != 13) {
                        return 1;
                    }

                    cursor.col = selectedUnit.col;
                    cursor.row = selectedUnit.row;
                    cursor.screenX = selectedUnit.screenX;
                    cursor.screenY = selectedUnit.screenY;
                    menuOpen = true;
                    menuIndex = 0;
                    return 1;
                }

                if (state == 10) {
                    // Confirm on a player unit that can still act builds its menu: the attack
                    // entry {0,1} only when a living enemy is within attackRange, then move {2,0},
                    // the entry for action 2 and the entry for action 3. Any other cell opens the
                    // system menu below.
                    boolean noUnitSelected = true;

                    for (int k = 0; k < playerUnits.length; k++) {
                        if (cursor.col == playerUnits[k].col
                                && cursor.row == playerUnits[k].row
                                && playerUnits[k].canAct) {
                            selectedUnit = playerUnits[k];
                            menuItems.removeAllElements();
                            int j = 0;

                            for (; j < enemyUnits.length; j++) {
                                if (enemyUnits[j].hp > 0
                                        && Math.abs(selectedUnit.col
                                                - enemyUnits[j].col)
                                                + Math.abs(selectedUnit.row
                                                        - enemyUnits[j].row) <= selectedUnit.attackRange) {
                                    menuItems.addElement(new byte[] {
                                            (byte) 0, 1 });
                                    break;
                                }
                            }

                            menuItems.addElement(new byte[] {
                                    (byte) 2, 0 });
                            menuItems.addElement(new byte[] {
                                    (byte) 4, 2 });
                            menuItems.addElement(new byte[] {
                                    (byte) 3, 3 });
                            // Width is the font width of a fixed sample string plus frameSizes[2]
                            // and [3]; frameSizes[0] and [1] are added to heights in the same way.
                            menuWidth = GameData.font
                                    .stringWidth("\u4e24\u5b57")
                                    + GameData.frameSizes[2]
                                    + GameData.frameSizes[3];
                            menuOpen = true;
                            menuIndex = 0;
                            noUnitSelected = false;
                            break;
                        }
                    }

                    if (noUnitSelected) {
                        // System menu: actions 4, 3, 6, 7 and 5, with 5 kept last because the
                        // messagesVisible branch checks for it by position.
                        menuItems.removeAllElements();
                        menuItems.addElement(new byte[] {
                                (byte) 6, 4 });
                        menuItems.addElement(new byte[] {
                                (byte) 3, 3 });
                        menuItems.addElement(new byte[] {
                                (byte) 7, 6 });
                        menuItems.addElement(new byte[] {
                                (byte) 8, 7 });
                        menuItems.addElement(new byte[] {
                                (byte) 9, 5 });
                        menuWidth = GameData.font
                                .stringWidth("\u8fd9\u6709\u516d\u4e2a\u5b57\u5bbd")
                                + GameData.frameSizes[2]
                                + GameData.frameSizes[3];
                        menuOpen = true;
                        menuIndex = 0;
                    }

                    return 1;
                }

                if (state == 11) {
                    // A destination is accepted only if it holds a positive remaining budget and
                    // no other living unit stands on it.
                    if (rangeMap[cursor.row][cursor.col] > 0
                            && !isOccupied(cursor.col, cursor.row)) {
                        // moveOrigin keeps the unit's {col, row} from before the move so the move
                        // can be undone. moveDestination is kept in the same {col, row}
                        // order. findPath takes rows before columns, hence the swapped indices.
                        moveOrigin[0] = selectedUnit.col;
                        moveOrigin[1] = selectedUnit.row;
                        moveDestination[0] = cursor.col;
                        moveDestination[1] = cursor.row;

                        try {
                            path = findPath(moveOrigin[1],
                                    moveOrigin[0],
                                    moveDestination[1],
                                    moveDestination[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // pathStep counts path elements already handed to the unit; state 12 then
                        // advances it one step at a time.
                        pathStep = 0;
                        setState((byte) 12);
                    }

                    return 1;
                }

                if (state == 13) {
                    // An enemy is targeted only if it is alive, under the cursor and marked in
                    // rangeMap. The attack starts when level is above 2, or when nextInt() % 4,
                    // which lies between -3 and 3, is below 2: every negative draw and half the
                    // non-negative ones pass, about three in four.
                    for (int k = 0; k < enemyUnits.length; k++) {
                        if (enemyUnits[k].hp > 0
                                && cursor.col == enemyUnits[k].col
                                && cursor.row == enemyUnits[k].row
                                && rangeMap[enemyUnits[k].row][enemyUnits[k].col] > 0) {
                            target = enemyUnits[k];
                            if (selectedUnit.level > 2
                                    || game.random.nextInt() % 4 < 2) {
                                selectedUnit.setAction((byte) 1);
                                setState((byte) 14);
                            }
                            break;
                        }
                    }

                    // target still holds the last unit attacked, so this only returns early before
                    // the first attack of the battle.
                    if (target == null) {
                        return 1;
                    }

                    // Facing codes: 3 and 2 for a target with a larger or smaller column, 1 and 0
                    // for a larger or smaller row; columns are compared first.
                    if (target.col > selectedUnit.col) {
                        selectedUnit.face((byte) 3);
                    } else if (target.col < selectedUnit.col) {
                        selectedUnit.face((byte) 2);
                    } else if (target.row > selectedUnit.row) {
                        selectedUnit.face((byte) 1);
                    } else if (target.row < selectedUnit.row) {
                        selectedUnit.face((byte) 0);
                    }

                    return 1;
                }

                return 1;

            case 12:
                // On arrival the after-move menu is built: attack {0,1} only when an enemy is in
                // range, then the entry for action 2 and undo {5,8}, kept last because the 262144
                // handler checks for action 8 there.
                if (selectedUnit.col == moveDestination[0]
                        && selectedUnit.row == moveDestination[1]) {
                    boolean inRange = false;

                    int j = 0;

                    for (; j < enemyUnits.length; j++) {
                        if (enemyUnits[j].hp > 0
                                && Math.abs(selectedUnit.col
                                        - enemyUnits[j].col)
                                        + Math.abs(selectedUnit.row
                                                - enemyUnits[j].row) <= selectedUnit.attackRange) {
                            inRange = true;
                            break;
                        }
                    }

                    if (inRange) {
                        menuItems.removeAllElements();
                        menuItems.addElement(new byte[] {
                                (byte) 0, 1 });
                    } else {
                        menuItems.removeAllElements();
                    }

                    menuItems.addElement(new byte[] {
                            (byte) 4, 2 });
                    menuItems.addElement(new byte[] {
                            (byte) 5, 8 });
                    menuWidth = GameData.font.stringWidth("\u4e24\u5b57")
                            + GameData.frameSizes[2]
                            + GameData.frameSizes[3];
                    menuOpen = true;
                    menuIndex = 0;
                } else if (selectedUnit.stepX == -1
                        && selectedUnit.stepY == -1) {
                    // The path runs from origin to destination, so with 3 elements, steps 1, 2 and
                    // 3 send the unit to the origin, the middle cell and the destination; the
                    // clamp keeps pathStep at the last element.
                    pathStep++;

                    if (pathStep > path.size()) {
                        pathStep = path.size();
                    }

                    // Path elements are {row, col}, and moveTo receives them in that order.
                    short[] pos = (short[]) path
                            .elementAt(pathStep - 1);
                    selectedUnit.moveTo(pos[0], pos[1]);
                }

                return 1;

            default:
                return 1;
            }

            // Reached by break from states 8 and 9; a confirm here switches to track 0 and returns
            // 2.
            if (game.consumeKey(131072, true)
                    || game.consumeKey(4096, true)
                    || game.consumeKey(32, true)) {
                game.music.stopAll();
                game.music.play((byte) 0);
                return 2;
            }
        }

        return 1;
    }

    /**
     * Render the ground as an isometric layout of 32x16 tiles: 16 staggered
     * rows of up to six tiles each.
     */
    private void drawGrid() {
        // Row 0 draws tiles at x = -16, 16, 48, 80 and 112, then stops at 144 because x exceeds
        // 112. The reset below gives -(128 - 144 + 16) = 0, so row 1 draws at 0, 32, 64 and 96 and
        // resets to -16. Rows alternate between five and four tiles, offset by 16 pixels
        // horizontally and 8 vertically.
        int px = -16;
        int py = -8;

        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 6 && px <= 112; px += 32, col++) {
                // Anchor 20 is TOP | LEFT; MapData.groundTiles[row][col] picks the tile frame from
                // groundImage.
                DrawUtil.drawTile(
                        game.graphics,
                        groundImage,
                        px,
                        py,
                        32,
                        16,
                        MapData.groundTiles[row][col],
                        20);
            }

            px = -(128 - px + 16);
            py += 8;
        }
    }

    /**
     * Draw movement-range or attack-range highlights.
     * During state 11, draws area.png at valid move cells.
     * During state 13, draws path.png at the cells in attack range.
     */
    private void drawMoveHighlight() {
        for (int col = 0; col < mapCols; col++) {
            // Columns and rows lying fully left of or above the camera are skipped; with the
            // default camera of -55 and -24 nothing is skipped.
            if ((col + 1) * 32 - cameraX < 0) {
                continue;
            }

            for (int row = 0; row < mapRows; row++) {
                if ((row + 1) * 16 - cameraY < 0) {
                    continue;
                }

                if (state == 11) {
                    if (rangeMap[row][col] > 0) {
                        // Uses the same isometric formula as unit positions minus the camera: cell
                        // (row 1, col 3) with cameraX -55 and cameraY -24 lands at x 87 and y 56.
                        game.graphics
                                .drawImage(
                                        areaImage,
                                        col * 32
                                                / 2
                                                - cameraX
                                                - row
                                                * 32
                                                / 2,
                                        row * 16
                                                / 2
                                                - cameraY
                                                + col
                                                * 16
                                                / 2,
                                        20);
                    }
                } else if (state == 13) {
                    if (rangeMap[row][col] > 0) {
                        game.graphics
                                .drawImage(
                                        pathImage,
                                        col * 32
                                                / 2
                                                - cameraX
                                                - row
                                                * 32
                                                / 2,
                                        row * 16
                                                / 2
                                                - cameraY
                                                + col
                                                * 16
                                                / 2,
                                        20);
                    }
                }
            }
        }
    }

    /**
     * Enemy turn: moves the cursor and the acting enemy through selecting,
     * moving and attacking on their own.
     */
    private void updateEnemyTurn() {
        switch (state) {
        case 10:
            // The enemy turn waits until the cursor has finished moving before each decision.
            if (cursor.stepX != -1 || cursor.stepY != -1) {
                return;
            }

            // The cursor is first sent to the acting enemy; once it is there the move range is
            // computed and the destination is picked.
            if (cursor.col == selectedUnit.col
                    && cursor.row == selectedUnit.row) {
                clearMatrix();
                burstSpread(rangeMap, selectedUnit.row,
                        selectedUnit.col, selectedUnit.moveRange, -1);
                setState((byte) 11);
                int minDist = 100;
                int nearestRow = 0;
                int nearestCol = 0;

                // pick the reachable cell closest to a living player unit
                for (int row = 0; row < rangeMap.length && minDist != 0; row++) {
                    // Cells are scanned row by row, so the first cell found wins a tie. The
                    // enemy's own cell is a candidate because isOccupied treats it as free. The
                    // search stops as soon as a cell is within attackRange of a player; with
                    // attackRange 1 and a player at (4,4), reaching (4,3) ends it.
                    for (int col = 0; col < rangeMap[0].length
                            && minDist != 0; col++) {
                        for (int i = 0; i < playerUnits.length; i++) {
                            if (rangeMap[row][col] <= 0
                                    || playerUnits[i].hp <= 0
                                    || isOccupied(col, row)) {
                                continue;
                            }

                            if (Math.abs(playerUnits[i].row - row)
                                    + Math.abs(playerUnits[i].col - col) < minDist) {
                                minDist = Math.abs(playerUnits[i].row
                                        - row)
                                        + Math.abs(playerUnits[i].col - col);
                                nearestRow = row;
                                nearestCol = col;

                                if (minDist <= selectedUnit.attackRange) {
                                    minDist = 0;
                                    break;
                                }
                            }
                        }
                    }
                }

                // setTarget takes row before column, as the scripted moves do.
                cursor.setTarget(nearestRow, nearestCol);
            } else {
                cursor.setTarget(selectedUnit.row,
                        selectedUnit.col);
            }

            break;

        case 11:
            // Once the cursor rests on the chosen cell, the path is built exactly as for a player
            // move.
            if (cursor.stepX == -1 && cursor.stepY == -1) {
                moveOrigin[0] = selectedUnit.col;
                moveOrigin[1] = selectedUnit.row;
                moveDestination[0] = cursor.col;
                moveDestination[1] = cursor.row;
                path = findPath(moveOrigin[1],
                        moveOrigin[0],
                        moveDestination[1],
                        moveDestination[0]);
                pathStep = 0;
                setState((byte) 12);
            }
            break;

        case 12:
            // At the destination the enemy attacks the first living player unit in range, marking
            // the attack cells as in the player's case; otherwise it spends its action and the
            // turn passes on.
            if (selectedUnit.col == moveDestination[0]
                    && selectedUnit.row == moveDestination[1]) {
                boolean inRange = false;

                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hp > 0
                            && Math.abs(selectedUnit.col
                                    - playerUnits[i].col)
                                    + Math.abs(selectedUnit.row
                                            - playerUnits[i].row) <= selectedUnit.attackRange) {
                        inRange = true;
                        cursor.setTarget(playerUnits[i].row,
                                playerUnits[i].col);
                        break;
                    }
                }

                if (inRange) {
                    clearMatrix();

                    for (int col = 0; col < mapCols; col++) {
                        for (int row = 0; row < mapRows; row++) {
                            if (Math.abs(selectedUnit.col - col)
                                    + Math.abs(selectedUnit.row
                                            - row) <= selectedUnit.attackRange
                                    && Math.abs(selectedUnit.col - col)
                                            + Math.abs(selectedUnit.row
                                                    - row) != 0) {
                                rangeMap[row][col] = 1;
                            }
                        }
                    }

                    setState((byte) 13);
                } else {
                    selectedUnit.canAct = false;
                    advanceTurn();
                    setState((byte) 10);
                }
            } else if (selectedUnit.stepX == -1
                    && selectedUnit.stepY == -1) {
                // Same stepping as the player's state-12 branch: the clamp holds pathStep at the
                // path length.
                pathStep++;

                if (pathStep > path.size()) {
                    pathStep = path.size();
                }

                short[] pos = (short[]) path.elementAt(pathStep - 1);
                selectedUnit.moveTo(pos[0], pos[1]);
            }

            break;

        case 13:
            // Once the cursor reaches the chosen player unit inside the attack range, the attack
            // starts at once, with no random roll for enemies.
            if (cursor.stepX == -1 && cursor.stepY == -1) {
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hp > 0
                            && cursor.col == playerUnits[i].col
                            && cursor.row == playerUnits[i].row) {
                        if (rangeMap[playerUnits[i].row][playerUnits[i].col] > 0) {
                            target = playerUnits[i];
                            selectedUnit.setAction((byte) 1);
                            setState((byte) 14);
                            break;
                        }
                    }
                }

                // Facing uses the same codes as the player's attack; target holds the last unit
                // attacked.
                if (target.col > selectedUnit.col) {
                    selectedUnit.face((byte) 3);
                } else if (target.col < selectedUnit.col) {
                    selectedUnit.face((byte) 2);
                } else if (target.row > selectedUnit.row) {
                    selectedUnit.face((byte) 1);
                } else if (target.row < selectedUnit.row) {
                    selectedUnit.face((byte) 0);
                }
            }
            break;
        }
    }

    /**
     * Draw the game-over screen: a black background with centered text.
     */
    private void drawGameOver() {
        // Anchor 17 centres the text horizontally on the screen middle, with its top at the
        // vertical middle.
        game.graphics.setColor(0);
        game.graphics
                .fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        game.graphics.setColor(16777215);
        game.graphics.drawString("\u6e38 \u620f \u5931 \u8d25",
                GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
    }

    public final void dispose() {
        // After this every unit array and image field is null, so no other method of this object
        // may run again.
        releaseResources();
    }

    private void releaseResources() {
        int i = 0;

        for (; i < playerUnits.length; i++) {
            playerUnits[i].release();
            playerUnits[i] = null;
        }

        i = 0;

        for (; i < enemyUnits.length; i++) {
            enemyUnits[i].release();
            enemyUnits[i] = null;
        }

        enemyUnits = null;
        playerUnits = null;
        target = null;
        selectedUnit = null;
        cursorImage = null;
        pathImage = null;
        areaImage = null;
        groundImage = null;
        i = 0;

        // Clears all ten frames in each of the four sprite rows before dropping the rows
        // themselves.
        for (; i < unitImages[0].length; i++) {
            unitImages[0][i] = null;
            unitImages[1][i] = null;
            unitImages[2][i] = null;
            unitImages[3][i] = null;
        }

        i = 0;

        for (; i < 4; i++) {
            unitImages[i] = null;
        }

        unitImages = null;
        System.gc();
    }

    private void render() {
        // Drawing order sets layering: ground, range highlights, cursor, units, effect, state
        // overlays, damage number, menu and stats, each later layer on top.
        drawGrid();
        drawMoveHighlight();

        if (state != 14 && state != 12 && state != 7) {
            cursor.draw();
        }

        // sort units by screen y so nearer units are drawn last
        for (int i = 0; i < drawOrder.length; i++) {
            for (int j = i; j < drawOrder.length; j++) {
                if (drawOrder[i].screenY > drawOrder[j].screenY) {
                    Unit temp = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = temp;
                }
            }
        }

        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i].hp > 0) {
                drawOrder[i].draw();
            }
        }

        // effectTimer runs from 1 to 12 and then resets. (t - 1) / 4 * 37 picks the frame column:
        // counts 1 to 4 use x 0, counts 5 to 8 use 37, counts 9 to 12 use 74.
        if (effectTimer > 0) {
            DrawUtil.drawImageRegion(
                    game.graphics,
                    effectImage,
                    (effectTimer - 1) / 4 * 37,
                    0,
                    effectX,
                    effectY,
                    37,
                    25);

            effectTimer++;
            if (effectTimer == 13) {
                effectTimer = 0;
            }
        }

        switch (state) {
        default:
            break;

        case 9:
            // For a 240-pixel screen the dialog is 220 wide at left 10. The top is (screenHeight -
            // height) >> 2, a quarter of the free space, because minus binds tighter than shift.
            int dialogWidth = GameData.screenWidth - 20;

            int dialogHeight = GameData.frameSizes[0]
                    + GameData.frameSizes[1] + log.size()
                    * (GameData.fontHeight + 4);

            int dialogTop = GameData.screenHeight - dialogHeight >> 2;

            int dialogLeft = GameData.screenWidth - dialogWidth >> 1;

            game.drawFilledFrame(game.graphics,
                    dialogLeft, dialogTop, dialogWidth,
                    dialogHeight, 16777215);

            // One log line appears every 6 frames; the cap at size * 6 stops the counter once
            // every line shows.
            logReveal++;

            if (logReveal > log.size() * 6) {
                logReveal = log.size() * 6;
            }

            game.graphics.setColor(16777215);

            for (int i = 0; i < logReveal / 6; i++) {
                game.graphics
                        .drawString(
                                (String) log.elementAt(i),
                                GameData.screenWidth >> 1,
                                dialogTop
                                        + GameData.frameSizes[0]
                                        + 2
                                        + i
                                        * (GameData.fontHeight + 4),
                                17);
            }

            break;

        case 8:
            drawGameOver();
            break;
        }

        if (damageTimer > 0) {
            int colorIndex = 0;

            String numDisplay = null;

            // Zero draws with colour pair 0, positive values with pair 2 and a plus sign, negative
            // values with pair 1 and a minus sign; the text rises as damageTimer grows.
            if (damageValue == 0) {
                numDisplay = "0";
            } else if (damageValue > 0) {
                colorIndex = 2;
                numDisplay = "+" + damageValue;
            } else if (damageValue < 0) {
                colorIndex = 1;
                numDisplay = "-" + Math.abs(damageValue);
            }

            DrawUtil.drawOutlinedString(game.graphics, 16777215,
                    GameData.colorPairs[colorIndex][0],
                    numDisplay, target.screenX + 6 - cameraX,
                    target.screenY - 4 - damageTimer - cameraY, 20);
        }

        if (menuOpen) {
            int menuHeight = menuItems.size()
                    * GameData.fontHeight
                    + GameData.frameSizes[0]
                    + GameData.frameSizes[1];

            // The menu opens 32 pixels right of the cursor; if it would pass the right edge it
            // moves left of the cursor, but no closer than the hand pointer's width to the edge.
            int menuX = cursor.screenX + 32 - cameraX;
            if (menuX + menuWidth > GameData.screenWidth) {
                menuX = cursor.screenX - 32 - menuWidth
                        - cameraX;
                if (menuX - game.handImage.getWidth() < 0) {
                    menuX = game.handImage.getWidth();
                }
            }

            // If the menu would pass screenBottom it is lifted so its bottom sits one pixel above
            // the cursor tile's lower edge, and clamped at 0.
            int menuY = cursor.screenY - cameraY;
            if (menuY + menuHeight > screenBottom) {
                menuY = cursor.screenY + 16 - menuHeight
                        - 1 - cameraY;
                if (menuY < 0) {
                    menuY = 0;
                }
            }

            game.drawFilledFrame(game.graphics, menuX,
                    menuY, menuWidth, menuHeight, 0);

            game.graphics.setColor(16777215);

            for (int i = 0; i < menuItems.size(); i++) {
                game.graphics
                        .drawString(
                                menuLabels[((byte[]) menuItems
                                        .elementAt(i))[0]],
                                menuX + menuWidth / 2,
                                menuY + GameData.frameSizes[0]
                                        + i * GameData.fontHeight,
                                17);
            }

            if (soundDialogOpen) {
                // The sound dialog is centred on the screen and sized from its text with the
                // setting shown as off, plus the frame sizes.
                int soundWidth = GameData.font
                        .stringWidth("\u58f0\u97f3\u8bbe\u7f6e: < \u5173 > ")
                        + GameData.frameSizes[2]
                        + GameData.frameSizes[3];

                int soundHeight = GameData.fontHeight
                        + GameData.frameSizes[0]
                        + GameData.frameSizes[1];

                int soundLeft = GameData.screenWidth - soundWidth >> 1;

                int soundTop = GameData.screenHeight - soundHeight >> 1;

                game.drawFilledFrame(game.graphics,
                        soundLeft, soundTop, soundWidth,
                        soundHeight, 0);

                game.graphics.setColor(16777215);
                game.graphics
                        .drawString(
                                "\u58f0\u97f3\u8bbe\u7f6e: < "
                                        + (game.saveData.soundOn ? "\u5f00"
                                                : "\u5173")
                                        + " > ",
                                GameData.screenWidth >> 1,
                                GameData.screenHeight
                                        - GameData.fontHeight >> 1,
                                17);
            } else {
                // The hand pointer sits left of the highlighted entry; (frameCount / 3) % 2 * 2
                // alternates between 0 and 2, so it shifts 2 pixels every 3 frames.
                game.graphics
                        .drawImage(
                                game.handImage,
                                menuX
                                        - game.handImage.getWidth()
                                        - (int) (game.frameCount / 3L) % 2
                                        * 2,
                                menuY
                                        + GameData.frameSizes[0]
                                        + menuIndex * GameData.fontHeight
                                        - (GameData.fontHeight - game.handImage
                                                .getHeight())
                                        / 2
                                        + 6, 20);
            }
        }

        drawSelectedStats();
    }

    /**
     * Draw the text stats (name, troops, attack, defence) of the unit under
     * the cursor, or of the selected unit, at the top-left. The stats blink
     * and are hidden while the menu is open.
     */
    private void drawSelectedStats() {
        Unit statsUnit = null;

        // In states 10 and 11 the stats follow whichever living unit is under the cursor, on
        // either side; in other states they show the selected unit.
        if (state == 10 || state == 11) {
            statsUnit = findUnitAt(cursor.col,
                    cursor.row);
        } else {
            statsUnit = selectedUnit;
        }

        // blinkTimer cycles from 0 to 31, and the stats show while blinkTimer % 30 is above 10,
        // which is 19 of every 32 frames.
        if (statsUnit != null && blinkTimer % 30 > 10 && !menuOpen) {
            game.graphics.setColor(16777215);

            game.graphics
                    .drawString(statsUnit.name,
                            GameData.frameSizes[2],
                            4, 20);

            game.graphics
                    .drawString(
                            "\u5175\u529b",
                            GameData.frameSizes[2] - 7,
                            22, 20);

            game.graphics
                    .drawString(
                            " \u653b",
                            GameData.frameSizes[2] + 45,
                            22, 20);

            game.graphics
                    .drawString(
                            " \u9632",
                            GameData.frameSizes[2] + 79,
                            22, 20);

            // Troops are drawn at frameSizes[2] + 27, attack 34 pixels further right, defence 62
            // pixels further right.
            int statX = GameData.frameSizes[2] + 34
                    - 7;

            game.drawNumber(statX, 28, statsUnit.troops, 2);
            statX += 30;
            game.drawNumber(statX + 4, 28, statsUnit.attack,
                    2);
            statX += 30;
            game.drawNumber(statX + 2, 28, statsUnit.defense,
                    2);
        }

        // The timer advances whether or not anything is drawn, so the blink keeps its phase while
        // the menu is open.
        blinkTimer = blinkTimer > 30 ? 0 : (byte) (blinkTimer + 1);
    }

    /**
     * Shared [row][col] scratch grid: burstSpread writes remaining move budgets for state 11,
     * findPath climbs those values, and the attack fill writes 1 into cells within attackRange for
     * state 13.
     */
    byte[][] rangeMap;

    /**
     * Walk back from (curRow, curCol) along the highest range values until
     * (targetRow, targetCol) is reached; the returned steps run from that
     * start to (curRow, curCol).
     */
    private Vector findPath(int targetRow, int targetCol, int curRow, int curCol) {
        Vector result = null;
        // Path elements are {row, col}. The recursion climbs from the destination to the neighbour
        // with the largest budget until it reaches the origin, which holds the starting budget.
        short[] currentPos = new short[] { (short) curRow,
                (short) curCol };
        if (targetRow == curRow && targetCol == curCol) {
            result = new Vector();
            result.addElement(currentPos);
            return result;
        } else {
            byte left = 0;
            byte right = 0;
            byte up = 0;
            byte down = 0;
            // Neighbours off the grid keep the value 0, so they lose to any marked cell.
            if (curCol > 0) {
                left = rangeMap[curRow][curCol - 1];
            }

            if (curCol < mapCols - 1) {
                right = rangeMap[curRow][curCol + 1];
            }

            if (curRow > 0) {
                up = rangeMap[curRow - 1][curCol];
            }

            try {
                if (curRow < mapRows - 1) {
                    down = rangeMap[curRow + 1][curCol];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int maxVal = (left > right ? left : right);
            maxVal = maxVal > up ? maxVal : up;
            maxVal = maxVal > down ? maxVal : down;
            // Ties go to left, then right, then up, then down; with left 2 and up 2, the path
            // steps left.
            if (maxVal == left) {
                result = findPath(targetRow, targetCol, curRow, curCol - 1);
            } else if (maxVal == right) {
                result = findPath(targetRow, targetCol, curRow, curCol + 1);
            } else if (maxVal == up) {
                result = findPath(targetRow, targetCol, curRow - 1, curCol);
            } else if (maxVal == down) {
                result = findPath(targetRow, targetCol, curRow + 1, curCol);
            }

            // Each cell is appended after its recursive call returns, so the Vector runs from the
            // origin to the destination.
            result.addElement(currentPos);
            return result;
        }
    }

    public final void setPaused(boolean pause) {
        // While paused, tick draws only the pause screen and does not restart the battle music.
        paused = pause;
    }

    /**
     * After an action completes, move the cursor back onto the acting unit,
     * hand the turn to the next enemy that can still act, or back to the
     * player once no enemy can.
     */
    private void advanceTurn() {
        if (selectedUnit != null) {
            // The unit that just acted is spent and the cursor snaps back onto it.
            selectedUnit.canAct = false;
            cursor.screenX = selectedUnit.screenX;
            cursor.screenY = selectedUnit.screenY;
            cursor.col = selectedUnit.col;
            cursor.row = selectedUnit.row;
        }

        if (enemyTurn) {
            boolean noEnemyCanAct = true;

            // During the enemy turn the first living enemy still able to act, in array order,
            // becomes selectedUnit; updateEnemyTurn steers the cursor to it.
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].hp > 0 && enemyUnits[i].canAct) {
                    noEnemyCanAct = false;
                    selectedUnit = enemyUnits[i];
                    break;
                }
            }

            // When no enemy can act, every living unit is readied, control returns to the player,
            // the cursor goes to the first living player unit and a message shows for 20 frames.
            if (noEnemyCanAct) {
                syncUnitFlags();
                enemyTurn = false;

                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hp > 0) {
                        cursor.col = playerUnits[i].col;
                        cursor.row = playerUnits[i].row;
                        cursor.screenX = playerUnits[i].screenX;
                        cursor.screenY = playerUnits[i].screenY;
                        break;
                    }
                }

                game.messagesVisible = true;
                messageTimer = 20;
                game.pendingMessage = "\u8f6c\u5165\u5df1\u65b9\u884c\u52a8\u56de\u5408";
            }
        }

        // Every hand-off ends in the free-cursor state.
        setState((byte) 10);
    }

    /**
     * Let every living unit act again.
     */
    private void syncUnitFlags() {
        for (int i = 0; i < enemyUnits.length; i++) {
            // Dead units get canAct false, so advanceTurn never selects them and state 10 never
            // opens a menu for them.
            enemyUnits[i].canAct = enemyUnits[i].hp > 0;
        }

        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].canAct = playerUnits[i].hp > 0;
        }

    }

    // ---- battle log ----
    Vector log;
    /**
     * Shared game object supplying graphics, key input, music, save data, the map screen and frame
     * count.
     */
    GameScreen game;

    /**
     * The grid cursor; its stepX and stepY both at -1 mean it is not moving.
     */
    MapSprite cursor;

    Image cursorImage;

    /**
     * Index i matches saveData.soldiers[i] and sprite row i, both when units are built and when
     * troops are written back after a win.
     */
    Unit[] playerUnits;
    Unit[] enemyUnits;
    Unit[] drawOrder;

    // ---- battle state machine ----
    int state;
    // 12: unit moving along pathfinding route

    int[] moveOrigin;
    /**
     * The acting unit on either side; isOccupied, findPath callers and the menus all read it, so
     * it must be set before states 11 to 14 are entered.
     */
    Unit selectedUnit;
    /**
     * The unit being attacked; the damage number is drawn at its position and its hp decides the
     * outcome when damageTimer reaches 12.
     */
    Unit target;

    // ---- image references ----
    Image[][] unitImages;
    Image groundImage;
    Image pathImage;
    Image areaImage;
    /**
     * Strip of 37 x 25 frames drawn at effectX and effectY while effectTimer runs, with no camera
     * offset applied.
     */
    Image effectImage;

    // ---- pathfinding ----
    Vector path;

    /**
     * Same {col, row} order as moveOrigin; state 12 compares the moving unit against it to detect
     * arrival.
     */
    int[] moveDestination;
    /**
     * Number of path elements already given to moveTo; element pathStep - 1 is the current step.
     */
    int pathStep;

    /**
     * Highlighted entry of menuItems; setState resets it to 0.
     */
    int menuIndex;
    String[] menuLabels;
    /**
     * Set whenever a menu is built, from the font width of a sample string plus the side frame
     * sizes.
     */
    int menuWidth;

    /**
     * 0 means no effect; render counts it from 1 to 12.
     */
    byte effectTimer;
    /**
     * Frames since the victory dialog opened, capped so that each log line needs 6 frames.
     */
    int logReveal;
    int effectX;
    int effectY;

    // ---- camera / display ----
    int cameraX;
    int cameraY;
    /**
     * Lower limit for the unit menu, set from the screen height in the constructor.
     */
    int screenBottom;

    // ---- menu / dialog ----
    byte messageTimer;
    /**
     * Only handled inside the menuOpen branch, so the sound dialog is open only while a menu is
     * open.
     */
    boolean soundDialogOpen;
    boolean paused;
    /**
     * Vector of byte[2] entries {label index, action code}, rebuilt for each menu.
     */
    Vector menuItems;
    boolean menuOpen;

    // ---- combat feedback timers ----
    byte damageTimer;
    /**
     * Its sign chooses the colour pair and the prefix of the floating number.
     */
    int damageValue;

    /**
     * Blink counter cycling from 0 to 31 in drawSelectedStats.
     */
    byte blinkTimer;

}
