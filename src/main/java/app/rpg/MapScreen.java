/*
 * Runs the world-map screen as a per-frame state machine: render draws the map through
 * MapRenderer, the cursor, the hero sprite, overlays and the HUD, then calls updateState to read
 * keys and return a code to the caller. Moving works in stages: computeReach flood-fills reachMap
 * from the hero's cell with its move points, findPath walks back over that grid to build path, and
 * moveHero steps the sprite along path once per frame while state is 3. Ending a move on a
 * building or at random sets a pending event state. saveProgress copies hero and building state
 * into game.player before each save.
 */
package app.rpg;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
    static final String[] menuLabels = {"移动", "查看"};
    public static final String[] objectiveTexts = {"占领所有城市"};
    public static final String[] menuOptions = {"结束回合", "过关条件", "返回游戏", "返回菜单", "保存进度"};
    Image highlightImage; // area.png - reachable area highlight
    Image[] bannerImages; // banner0.png, banner1.png
    Image buildingImage; // build.png
    Sprite2 hero;
    Image[] heroImages; // hero0_0~5.png
    byte menuIndex;
    /**
     * offsetX and offsetY are scroll offsets that every draw call subtracts from projected
     * coordinates; centerView sets them.
     */
    int offsetX;
    int offsetY;
    Cursor cursor;
    int eventType; // 3=占城, 4/5=随机事件
    String message;
    /**
     * This count is incremented each time the hero ends a move on a type-2 building, and it is
     * copied to the player record.
     */
    int progress;
    Image groundImage; // ground.png
    boolean firstRun;
    MapRenderer mapRenderer;
    /**
     * Holds the remaining move points per cell from fillReach. The hero's cell holds speed + 1,
     * any cell above 0 is reachable, and the field is null outside move selection.
     */
    byte[][] reachMap;
    /**
     * Indexes the path step the hero is walking to. Because path[0] is the start cell, its value
     * on arrival equals the number of steps taken.
     */
    int pathIndex;
    /**
     * Stores the steps as byte[]{row, col} from the hero's cell to the chosen target, with the
     * start included.
     */
    Vector path;
    Game game;
    Image pathImage; // path.png
    Random random;
    boolean messageVisible;
    /**
     * Holds the mode that updateState switches on: negative values are overlays or pending events,
     * and 3 means the hero is walking and is advanced by render instead.
     */
    byte state;
    int selectedOption;
    int screenHeight;

    public MapScreen(Game game) {
        this.random = new Random();
        this.messageVisible = false;
        this.pathIndex = 0;
        byte[][] positions = new byte[][]{{1, 1}, {12, 3}, {2, 13}, {11, 14}};
        this.message = "";
        this.game = game;
        // The map viewport excludes 57 pixels at the bottom; with a 220-pixel screen it is 163
        // pixels high.
        screenHeight = GameConfig.height - 57;
        firstRun = true;
        loadImages();
        initMap();
        progress = this.game.player.progress;
    }

    /**
     * Places the 32x16 tile whose top-left is at (x, y) in the middle of the viewport; with width
     * 176 and screenHeight 163, offsetX = x - 72 and offsetY = y - 73.
     */
    public final void centerView(int x, int y) {
        offsetX = x - (GameConfig.width - 32) / 2;
        offsetY = y - (screenHeight - 16) / 2;
    }

    public final void release() {
        for (int i = 0; i < heroImages.length; ++i) {
            heroImages[i] = null;
        }

        groundImage = null;
        buildingImage = null;
        highlightImage = null;
        pathImage = null;
        System.gc();
        // The hero's remaining points are kept in the player record after the images are dropped.
        game.player.movePoints = hero.speed;
    }

    private void initMap() {
        // The cursor starts on the saved hero cell, and the view is centered on its screen
        // position before the renderer and sprite are built.
        cursor = new Cursor(this, game.player.heroX, game.player.heroY);
        centerView(cursor.screenX, cursor.screenY);
        mapRenderer = new MapRenderer(this);
        hero = new Sprite2(this);
        hero.placeAt(game.player.heroX, game.player.heroY);
        hero.direction = 1;
        hero.animGroup = 0;
    }

    private void computeReach() {
        // A fresh grid is allocated for each move, so values from earlier moves never carry over.
        // Seeding with speed + 1 makes the hero's cell the highest value, which findPath needs to
        // stop, and leaves cells exactly speed steps away at 1.
        reachMap = new byte[mapRenderer.rows][mapRenderer.cols];
        fillReach(reachMap, hero.targetY, hero.targetX, hero.speed + 1, -1);
        path = new Vector();
    }

    /**
     * Returns a code for the caller: 1 to stay on this screen, 2 for the return-to-menu option, 3
     * after setting game.eventId and game.screenState, 7 after ending on a type-1 building, and 8
     * for a pending event after the first.
     */
    private byte updateState() {
        // While a message is shown every other state is frozen; any of the four listed key codes
        // hides it and returns to free cursor mode.
        if (messageVisible) {
            if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true) || game.isKeyPressed(262144, true)) {
                messageVisible = false;
                state = 0;
            }

            return 1;
        } else {
            switch (state) {
                case -12: // 显示占城目标
                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true) || game.isKeyPressed(262144, true)) {
                        state = -1;
                    }
                    break;
                case -11: // 处理事件
                    // Only the first event of this MapScreen hands off to screen state 5 with
                    // event 3; later events return 8 instead.
                    if (firstRun) {
                        game.eventId = 3;
                        game.screenState = 5;
                        firstRun = false;
                        return 3;
                    }

                    state = 0;
                    return 8;
                case -10: // 到达类型 1 的建筑
                    state = 0;
                    return 7;
                case -9: // 查看状态
                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true) || game.isKeyPressed(262144, true)) {
                        state = 0;
                    }
                    break;
                case -1: // 选项菜单
                    // The selection moves one entry per key press and stops at 0 and at the last
                    // of the five options.
                    if (game.isKeyPressed(1024, true) || game.isKeyPressed(4, true)) {
                        if (selectedOption > 0) {
                            --selectedOption;
                        }
                    }

                    if (game.isKeyPressed(16384, true) || game.isKeyPressed(256, true)) {
                        if (selectedOption < menuOptions.length - 1) {
                            ++selectedOption;
                        }
                    }

                    // Code 262144 is left out of this group, so it closes the menu below instead
                    // of picking an entry.
                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true)) {
                        switch (selectedOption) {
                            case 0:
                                // Ending a turn restores the hero's move points and advances the
                                // week. Every fourth week sets the season to week / 4, adds the
                                // first income entry and resets the three recruit counts; for
                                // example, week 3 becoming 4 gives season 1.
                                hero.loadSpeed();
                                ++game.player.week;
                                if (game.player.week % 4 == 0) {
                                    game.player.season = game.player.week / 4;
                                    game.player.gold += GameConfig.incomes[0];
                                    game.player.recruits[0] = GameConfig.recruitDefaults[0];
                                    game.player.recruits[1] = GameConfig.recruitDefaults[1];
                                    game.player.recruits[2] = GameConfig.recruitDefaults[2];
                                }

                                // Reaching week 1 hands off to event 2 without saving or showing
                                // the week message.
                                if (game.player.week == 1) {
                                    game.eventId = 2;
                                    state = 0;
                                    game.screenState = 5;
                                    return 3;
                                }

                                saveProgress();
                                game.player.save();
                                message = "过了一星期";
                                messageVisible = true;
                                state = 0;
                                break;
                            case 1: // 过关条件
                                state = -12;
                                break;
                            case 2: // 返回游戏
                                state = 0;
                                break;
                            case 3: // 返回菜单
                                return 2;
                            case 4: // 保存进度
                                saveProgress();
                                game.player.save();
                                message = "储存完毕..";
                                messageVisible = true;
                                state = 0;
                        }
                    }

                    if (game.isKeyPressed(262144, true)) {
                        state = 0;
                    }
                    break;
                case 0: // 自由移动光标
                    if (game.isKeyPressed(1024, true) || game.isKeyPressed(4, true)) {
                        cursor.move((byte) 0);
                    }

                    if (game.isKeyPressed(16384, true) || game.isKeyPressed(256, true)) {
                        cursor.move((byte) 1);
                    }

                    if (game.isKeyPressed(2048, true) || game.isKeyPressed(16, true)) {
                        cursor.move((byte) 2);
                    }

                    if (game.isKeyPressed(8192, true) || game.isKeyPressed(64, true)) {
                        cursor.move((byte) 3);
                    }

                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true)) {
                        // Confirming on the hero's cell opens the hero menu; anywhere else it
                        // opens the option menu.
                        if (cursor.column == hero.targetX && cursor.row == hero.targetY) {
                            state = 1;
                        } else {
                            state = -1;
                        }
                    }

                    if (game.isKeyPressed(262144, true)) {
                        state = -1;
                    }
                    break;
                case 1: // 光标在英雄上
                    if (game.isKeyPressed(1024, true) || game.isKeyPressed(4, true)) {
                        if (menuIndex > 0) {
                            --menuIndex;
                        }
                    }

                    if (game.isKeyPressed(16384, true) || game.isKeyPressed(256, true)) {
                        if (menuIndex < 1) {
                            ++menuIndex;
                        }
                    }

                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true)) {
                        switch (menuIndex) {
                            case 0: // 移动
                                // Moving needs at least one point left; with none a message is
                                // shown and state stays 1.
                                if (hero.speed > 0) {
                                    computeReach();
                                    state = 2;
                                } else {
                                    messageVisible = true;
                                    message = "移动力不足";
                                }
                                break;
                            case 1: // 查看
                                state = -9;
                        }
                    }

                    if (game.isKeyPressed(262144, true)) {
                        state = 0;
                    }
                    break;
                case 2: // 选择移动目标
                    if (game.isKeyPressed(1024, true) || game.isKeyPressed(4, true)) {
                        // After each cursor step the path is rebuilt only if the new cell is
                        // reachable; on an unreachable cell the previous path stays drawn. The
                        // same holds for the three directions below.
                        cursor.move((byte) 0);
                        if (this.reachMap[this.cursor.row][this.cursor.column] > 0) {
                            this.path = this.findPath(this.hero.targetY, this.hero.targetX, this.cursor.row, this.cursor.column);
                        }
                    }

                    if (game.isKeyPressed(16384, true) || game.isKeyPressed(256, true)) {
                        cursor.move((byte) 1);
                        if (this.reachMap[this.cursor.row][this.cursor.column] > 0) {
                            this.path = this.findPath(this.hero.targetY, this.hero.targetX, this.cursor.row, this.cursor.column);
                        }
                    }

                    if (game.isKeyPressed(2048, true) || game.isKeyPressed(16, true)) {
                        cursor.move((byte) 2);
                        if (this.reachMap[this.cursor.row][this.cursor.column] > 0) {
                            this.path = this.findPath(this.hero.targetY, this.hero.targetX, this.cursor.row, this.cursor.column);
                        }
                    }

                    if (game.isKeyPressed(8192, true) || game.isKeyPressed(64, true)) {
                        cursor.move((byte) 3);
                        if (this.reachMap[this.cursor.row][this.cursor.column] > 0) {
                            this.path = this.findPath(this.hero.targetY, this.hero.targetX, this.cursor.row, this.cursor.column);
                        }
                    }

                    if (game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(131072, true)) {
                        // The walk starts only on a reachable cell; animGroup switches to 1 here
                        // and back to 0 in moveHero.
                        if (reachMap[cursor.row][cursor.column] > 0) {
                            hero.animGroup = 1;
                            state = 3;
                        }
                    }

                    if (game.isKeyPressed(262144, true)) {
                        // Cancelling returns to the hero menu and drops the reach grid and path,
                        // so the next move recomputes them.
                        state = 1;
                        clearPath();
                    }
                    break;
                // state 3 (英雄移动中) is handled in render()
            }

            return 1;
        }
    }

    private void clearPath() {
        reachMap = null;
        path = null;
    }

    private void drawMenu() {
        // The 48x48 panel is centered in the viewport, with entries 16 pixels apart; the selected
        // entry is drawn white and the others grey.
        game.drawPanel(game.graphics, GameConfig.width / 2 - 24, this.screenHeight / 2 - 24, 48, 48);

        for (int i = 0; i < menuLabels.length; ++i) {
            if (i == menuIndex) {
                game.graphics.setColor(16777215);
            } else {
                game.graphics.setColor(8421504);
            }

            game.graphics.drawString(menuLabels[i], GameConfig.width / 2, this.screenHeight / 2 - 16 + i * 16, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawObjective() {
        game.drawPanel(game.graphics, 0, 64, GameConfig.width, 26);
        game.graphics.setColor(16777215);
        game.graphics.drawString(objectiveTexts[0], 88, 68, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Called from render once per frame in state 3. When the sprite's target cell equals the
     * cursor the walk is over. Otherwise, once the sprite's current cell matches its target, the
     * next path step is passed on and moveTowardTarget moves the sprite.
     */
    private void moveHero() {
        if (hero.targetX == cursor.column && hero.targetY == cursor.row) {
            // pathIndex now counts the steps walked, since path[0] is the start; for example, a
            // three-entry path costs 2 points.
            hero.speed -= pathIndex;
            pathIndex = 0;
            hero.animGroup = 0;
            clearPath();
            game.player.heroX = hero.targetX;
            game.player.heroY = hero.targetY;
            state = 0;
            // A type-1 building defers to state -10, and a type-2 building counts as progress and
            // raises event 3; neither gets a random event.
            if (mapRenderer.buildings[hero.targetY][hero.targetX] == 1) {
                state = -10;
                return;
            }

            if (mapRenderer.buildings[hero.targetY][hero.targetX] == 2) {
                ++progress;
                game.player.progress = progress;
                eventType = 3;
                state = -11;
                return;
            }

            // Week 0 never gets a random event.
            if (game.player.week == 0) {
                return;
            }

            // A remainder below 50 out of 100 triggers an event, whose type is 4 or 5 depending on
            // the sign of a second random int.
            if (Math.abs(this.random.nextInt()) % 100 < 50) {
                eventType = this.random.nextInt() > 0 ? 4 : 5;
                state = -11;
                return;
            }
        } else if (hero.curX == hero.targetX && hero.curY == hero.targetY) {
            ++this.pathIndex;
            if (this.pathIndex > this.path.size()) {
                this.pathIndex = this.path.size();
            }

            byte[] step = (byte[]) this.path.elementAt(this.pathIndex);
            // Path steps store (row, col), while setCurrentPos takes the column first.
            hero.setCurrentPos(step[1], step[0]);
        }

        this.hero.moveTowardTarget();
    }

    private void drawMap() {
        for (int col = 0; col < mapRenderer.cols; ++col) {
            for (int row = 0; row < mapRenderer.rows; ++row) {
                // This needs reachMap to be set, which holds in state 2. It uses the same
                // projection and culling as MapRenderer.
                if (col * 32 / 2 - offsetX - row * 32 / 2 >= -32 && col * 32 / 2 - offsetX - row * 32 / 2 <= GameConfig.width && row * 16 / 2 - offsetY + col * 16 / 2 >= -16 && row * 16 / 2 - offsetY + col * 16 / 2 <= screenHeight && reachMap[row][col] > 0) {
                    game.graphics.drawImage(highlightImage, col * 32 / 2 - offsetX - row * 32 / 2, row * 16 / 2 - offsetY + col * 16 / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The path image is drawn on every step, including the hero's own cell at index 0.
        if (path != null) {
            for (int i = 0; i < path.size(); ++i) {
                byte[] step = (byte[]) path.elementAt(i);
                game.graphics.drawImage(pathImage, step[1] * 32 / 2 - offsetX - step[0] * 32 / 2, step[0] * 16 / 2 - offsetY + step[1] * 16 / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawOptions() {
        game.drawPanel(game.graphics, 52, 48, 72, 92);

        for (int i = 0; i < menuOptions.length; ++i) {
            if (i == selectedOption) {
                game.graphics.setColor(16777215);
            } else {
                game.graphics.setColor(8421504);
            }

            game.graphics.drawString(menuOptions[i], 88, 52 + i * 16, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawStatus() {
        game.drawPanel(game.graphics, 0, 0, GameConfig.width, GameConfig.height);
        game.graphics.setColor(16777215);
        game.graphics.drawString("姓名 - " + GameConfig.heroNames[game.player.heroIndex], 8, 4, Graphics.TOP | Graphics.LEFT);
        // The status page covers the whole screen and shows the sum of the three soldier counts
        // before listing each one.
        game.graphics.drawString("携带的士兵数量 - " + (game.player.soldiers[0] + game.player.soldiers[1] + game.player.soldiers[2]), 8, 104, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 3; ++i) {
            game.graphics.drawString(GameConfig.soldierNames[i] + " - " + game.player.soldiers[i], 8, 124 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void loadImages() {
        // Any failing load is caught and printed, leaving that image and every image loaded after
        // it null.
        try {
            heroImages = new Image[6];

            for (int i = 0; i < heroImages.length; ++i) {
                heroImages[i] = Image.createImage("/image/hero0_" + i + ".png");
            }

            groundImage = Image.createImage("/image/ground.png");
            buildingImage = Image.createImage("/image/build.png");
            highlightImage = Image.createImage("/image/area.png");
            pathImage = Image.createImage("/image/path.png");
            Image.createImage("/image/fog.png");
            bannerImages = new Image[2];

            for (int i = 0; i < bannerImages.length; ++i) {
                bannerImages[i] = Image.createImage("/image/banner" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int getMoveCost(int row, int col) {
        // Returns 100 for the outer ring of cells and for building types 3 and 4, and 1 elsewhere.
        // With fewer than 100 points left, fillReach can never enter those cells.
        if (row >= 1 && col >= 1 && row < mapRenderer.rows - 1 && col < mapRenderer.cols - 1) {
            if (mapRenderer.buildings[row][col] > 0) {
                switch (mapRenderer.buildings[row][col]) {
                    case 1:
                        return 1;
                    case 2:
                        return 1;
                    case 3:
                        return 100;
                    case 4:
                        return 100;
                }
            }

            return 1;
        } else {
            return 100;
        }
    }

    public final byte render() {
        // Sound 0 is restarted only on the frame after a settings change, and then the flag is
        // cleared.
        if (game.settings.soundChanged) {
            game.sound.stop();
            game.sound.play((byte) 0);
        }

        game.settings.soundChanged = false;
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, 176, 220);
        if (state == -9) {
            drawStatus();
        } else {
            // The draw order sets the layering: ground, reach highlight and path, cursor,
            // buildings, hero, buildings next to the hero, then overlays and HUD. moveHero runs
            // before the cursor and sprites, so they draw the updated position.
            mapRenderer.drawGround();
            if (state == 2) {
                drawMap();
            }

            if (state == 3) {
                moveHero();
            }

            cursor.draw();
            mapRenderer.drawBuildings();
            hero.animate();
            mapRenderer.drawHeroNeighbors();
            if (state == 1) {
                drawMenu();
            }

            if (state == -1) {
                drawOptions();
            }

            if (state == -12) {
                drawObjective();
            }

            game.drawPanel(game.graphics, 0, 0, GameConfig.width, 28);
            game.graphics.setColor(16777215);
            game.graphics.drawString("金:" + game.player.gold, 4, 4, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("魂:" + game.player.souls, GameConfig.width / 3 + 4, 4, Graphics.TOP | Graphics.LEFT);
            // The season index wraps every 10 values.
            game.graphics.drawString(GameConfig.seasonNames[game.player.season % 10], GameConfig.width / 3 * 2 - 8, 4, Graphics.TOP | Graphics.LEFT);
            game.drawHud();
            game.graphics.setColor(0);
            game.graphics.drawString("第" + (game.player.week + 1) + "周", 8, GameConfig.height - 42, Graphics.TOP | Graphics.LEFT);
            game.graphics.drawString("剩余移动力:" + hero.speed, (GameConfig.width >> 1) - 24, GameConfig.height - 42, Graphics.TOP | Graphics.LEFT);
            if (state == 0) {
                game.graphics.drawString("选择", 8, GameConfig.height - 8 - 16, Graphics.TOP | Graphics.LEFT);
                game.graphics.drawString("菜单", GameConfig.width - 8, GameConfig.height - 8 - 16, Graphics.TOP | Graphics.RIGHT);
            } else if (state == 2) {
                game.graphics.drawString("确认", 8, GameConfig.height - 8 - 16, Graphics.TOP | Graphics.LEFT);
                game.graphics.drawString("取消", GameConfig.width - 8, GameConfig.height - 8 - 16, Graphics.TOP | Graphics.RIGHT);
            }

            game.graphics.drawImage(game.panelImage, 0, GameConfig.height - 42, Graphics.BOTTOM | Graphics.LEFT);
            game.graphics.drawImage(game.portraitImage, 4, GameConfig.height - 54, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The message panel is drawn last so it covers both the map and the status page.
        if (messageVisible) {
            game.drawPanel(game.graphics, 0, 100, GameConfig.width, 28);
            game.graphics.setColor(16777215);
            game.graphics.drawString(message, 88, 106, Graphics.HCENTER | Graphics.TOP);
        }

        // Input is handled after drawing, so a state change shows from the next frame.
        return updateState();
    }

    private void saveProgress() {
        // Callers run game.player.save() right after this, so the record must be complete here;
        // the building coordinates must match MapRenderer.loadMaps.
        game.player.movePoints = hero.speed;
        game.player.heroX = hero.targetX;
        game.player.heroY = hero.targetY;
        game.player.progress = progress;
        game.player.buildingStates[0] = mapRenderer.buildings[3][12];
        game.player.buildingStates[1] = mapRenderer.buildings[13][1];
        game.player.buildingStates[2] = mapRenderer.buildings[14][11];
    }

    // Flood-fills the remaining move points from (row, col); 'from' is the direction the fill came from.
    private void fillReach(byte[][] map, int row, int col, int remaining, int from) {
        // Direction codes: 0 means the fill came from row-1, 1 from row+1, 2 from col-1 and 3 from
        // col+1. The matching branch is skipped so the fill does not step straight back. A first
        // call with -1 spreads in all four directions.
        if (col >= 1 && col <= mapRenderer.cols - 2 && row >= 1 && row <= mapRenderer.rows) {
            // A cell is expanded again only when reached with more points than it holds, so each
            // cell ends with its best remaining value. With speed 2: the start holds 3, a free
            // neighbor 2, the next 1, and a value of 0 is never stored because 0 > 0 fails.
            if (remaining > map[row][col]) {
                map[row][col] = (byte) remaining;
                int next;
                if (from != 2 && (next = remaining - this.getMoveCost(row, col - 1)) >= 0) {
                    this.fillReach(map, row, col - 1, next, 3);
                }

                if (from != 3 && (next = remaining - this.getMoveCost(row, col + 1)) >= 0) {
                    this.fillReach(map, row, col + 1, next, 2);
                }

                if (from != 0 && (next = remaining - this.getMoveCost(row - 1, col)) >= 0) {
                    this.fillReach(map, row - 1, col, next, 1);
                }

                if (from != 1 && (next = remaining - this.getMoveCost(row + 1, col)) >= 0) {
                    this.fillReach(map, row + 1, col, next, 0);
                }

            }
        }
    }

    // Walks back along the highest reach values from the target to the start.
    private Vector findPath(int startRow, int startCol, int row, int col) {

        // Each step is {row, col}, the same layout drawMap and moveHero read.
        byte[] step = new byte[]{(byte) row, (byte) col};
        // Recursion ends at the start cell. Each level appends its own step after the recursive
        // call returns, so the vector runs from start to target.
        if (startRow == row && startCol == col) {
            Vector result;

            (result = new Vector()).addElement(step);
            return result;
        } else {
            // Neighbors outside the inner bounds count as 0, so they are never chosen over a
            // reachable cell.
            byte left = 0;
            byte right = 0;
            byte up = 0;
            byte down = 0;
            if (col > 1) {
                left = reachMap[row][col - 1];
            }

            if (col < mapRenderer.cols - 2) {
                right = reachMap[row][col + 1];
            }

            if (row > 1) {
                up = reachMap[row - 1][col];
            }

            if (row < mapRenderer.rows - 2) {
                down = reachMap[row + 1][col];
            }

            Vector result = null;
            int max;
            // Ties go left, then right, then up, then down. Because values rise toward the hero's
            // cell, the walk climbs back to it; for start (5,5) and target (5,7) on open ground
            // the result is [(5,5),(5,6),(5,7)].
            if ((max = Math.max(Math.max(left, right), Math.max(up, down))) == left) {
                result = findPath(startRow, startCol, row, col - 1);
            } else if (max == right) {
                result = findPath(startRow, startCol, row, col + 1);
            } else if (max == up) {
                result = findPath(startRow, startCol, row - 1, col);
            } else if (max == down) {
                result = findPath(startRow, startCol, row + 1, col);
            }

            result.addElement(step);
            return result;
        }
    }
}
