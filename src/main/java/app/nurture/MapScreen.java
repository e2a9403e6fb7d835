/*
 * Runs the world map screen. Each frame, render draws the map layers and the overlays for the
 * current state, then update reads keys through game.consumeKey and advances a byte state machine:
 * 0 browsing, 1 hero action menu, 2 choosing a destination, 3 walking, −1 pause menu, −9 unit
 * details, −12 objective, plus the one-frame states −10 and −11. The returned byte is 1 to stay,
 * or 2, 3, 7 or 8 to hand control back, with pendingChapter and pendingDialog set for 3. A move
 * floods the move budget into reachable, traces a path with findPath and walks it; storeProgress
 * copies hero and building state into saveData before saving.
 */
package app.nurture;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
  Random random = new Random();
  byte state;
  byte encounterType;
  MapCursor cursor;
  MapRenderer map;
  Hero hero;
  int enemyType;
  GameScreen game;
  int scrollX;
  int scrollY;
  int viewHeight;
  Image[] heroImages;
  Image groundImage;
  Image buildImage;
  Image areaImage;
  Image pathImage;
  boolean firstEncounter;
  /**
   * For each tile, the remaining move points plus one after computeReachable, where 0 means
   * unreachable. It is null outside move selection and walking.
   */
  byte[][] reachable;
  /**
   * Path tiles as byte[]{row, col}, from the hero's start tile to the destination.
   */
  Vector path;
  /**
   * Index into path of the step being walked; on arrival it equals the number of steps taken.
   */
  int pathIndex;
  String message;
  boolean messageVisible;
  public static final String[] pauseMenuItems = { "结束回合", "过关条件", "返回游戏", "返回菜单", "保存进度" };
  int menuIndex;
  static final String[] actionNames = { "移动", "查看" };
  byte actionIndex;
  public static final String[] objectiveTexts = { "占领所有城市" };
  int battlesFought;
  /**
   * Frame counter for the blinking labels, running from 0 to 31.
   */
  byte blinkCounter;
  int weekLabelX;
  int movesLabelX;
  
  public MapScreen(GameScreen gameScreen)
  {
    this.message = "";
    this.game = gameScreen;
    // The map area is the screen height less 57 pixels. Scroll centring and culling use it instead
    // of the full height.
    this.viewHeight = (GameData.screenHeight - 57);
    this.firstEncounter = true;
    this.blinkCounter = 0;
    loadImages();
    initMap();
    this.battlesFought = this.game.saveData.battleCount;
    // Both labels are centred once, on sample texts with one-digit numbers, so their x position
    // stays fixed as the numbers change.
    this.weekLabelX = ((GameData.screenWidth - GameData.font.stringWidth("第1周")) / 2);
    this.movesLabelX = ((GameData.screenWidth - GameData.font.stringWidth(new StringBuffer().append("剩余移动力:").append("5").toString())) / 2);
  }
  
  public final void setScroll(int x, int y)
  {
    // Centres a 32×16 tile whose top-left is at (x, y). With a 128-pixel-wide screen, scrollX = x
    // − 48, so the tile lands at screen x 48 to 80.
    this.scrollX = (x - (GameData.screenWidth - 32) / 2);
    this.scrollY = (y - (this.viewHeight - 16) / 2);
  }
  
  /**
   * Drops the images before leaving. hero.moves is copied to saveData.movePoints so the remaining
   * moves survive until the screen is rebuilt.
   */
  public final void releaseImages()
  {
    for (int i = 0; i < this.heroImages.length; i++) {
      this.heroImages[i] = null;
    }
    this.groundImage = null;
    this.buildImage = null;
    this.areaImage = null;
    this.pathImage = null;
    System.gc();
    this.game.saveData.movePoints = this.hero.moves;
  }
  
  /**
   * Cursor and hero start on the tile kept in saveData.heroX (column) and heroY
   * (row). setScroll must follow the cursor's creation because it reads the cursor's screen
   * position.
   */
  private void initMap()
  {
    this.cursor = new MapCursor(this, this.game.saveData.heroX, this.game.saveData.heroY);
    setScroll(this.cursor.screenX, this.cursor.screenY);
    this.map = new MapRenderer(this);
    this.hero = new Hero(this);
    this.hero.setTile(this.game.saveData.heroX, this.game.saveData.heroY);
    this.hero.facing = 1;
    this.hero.moving = 0;
  }
  
  private void computeReachable()
  {
    // A fresh grid each time, so values from an earlier move never block the new fill.
    this.reachable = new byte[this.map.rows][this.map.cols];
    // The start gets moves + 1 so that a tile reached with no points left holds 1 rather than 0
    // and still counts as reachable. Example: with moves 2 the start holds 3, one step away holds
    // 2, two steps away holds 1, and a third step would store 0, which the fill rejects.
    spreadReachable(this.reachable, this.hero.tileY, this.hero.tileX, this.hero.moves + 1, -1);
    this.path = new Vector();
  }
  
  private void clearPath()
  {
    this.reachable = null;
    this.path = null;
  }
  
  private void drawActionMenu()
  {
    this.game.drawFrame(this.game.graphics, GameData.screenWidth / 2 - 24, this.viewHeight / 2, 48, 42);
    for (int i = 0; i < actionNames.length; i++)
    {
      // White marks the selected entry and grey the others. Anchor 17 is TOP|HCENTER, which
      // centres each label.
      this.game.graphics.setColor(i == this.actionIndex ? 16777215 : 8421504);
      this.game.graphics.drawString(actionNames[i], GameData.screenWidth / 2, this.viewHeight / 2 + 4 + i * 16, 17);
    }
  }
  
  private void drawObjective()
  {
    this.game.drawFrame(this.game.graphics, 0, 64, GameData.screenWidth, 26);
    this.game.graphics.setColor(16777215);
    this.game.graphics.drawString(objectiveTexts[0], 60, 68, 17);
  }
  
  private void updateHeroWalking()
  {
    // Arrival: charge the steps walked, keep the new tile in saveData, then check what stands
    // on it.
    if ((this.hero.tileX == this.cursor.col) && (this.hero.tileY == this.cursor.row))
    {
      // pathIndex counts the path elements stepped to after the start tile, so this charges one
      // point per step taken.
      this.hero.moves -= this.pathIndex;
      this.pathIndex = 0;
      this.hero.moving = 0;
      clearPath();
      this.game.saveData.heroX = this.hero.tileX;
      this.game.saveData.heroY = this.hero.tileY;
      // The building checks below replace state 0 with −10 or −11. Because update runs later in
      // the same render call, it acts on them at once.
      this.state = 0;
      if (this.map.buildingLayout[this.hero.tileY][this.hero.tileX] == 1)
      {
        this.state = -10;
        return;
      }
      if (this.map.buildingLayout[this.hero.tileY][this.hero.tileX] == 2)
      {
        this.battlesFought += 1;
        this.game.saveData.battleCount = this.battlesFought;
        this.enemyType = 3;
        this.encounterType = 0;
        this.state = -11;
        return;
      }
      // week counts ended weeks.
      if (this.game.saveData.week == 0) {
        return;
      }
      // Random encounter with 50% chance after the first week
      if (Math.abs(this.random.nextInt()) % 100 < 50)
      {
        this.enemyType = 3;
        this.encounterType = 1;
        this.state = -11;
        return;
      }
    }
    else if ((this.hero.targetX == this.hero.tileX) && (this.hero.targetY == this.hero.tileY))
    {
      // The hero has reached its current target tile, so it advances to the next path element.
      // Element 0 is the start tile, so the first advance takes element 1.
      this.pathIndex += 1;
      if (this.pathIndex > this.path.size()) {
        this.pathIndex = this.path.size();
      }
      byte[] tile = (byte[])this.path.elementAt(this.pathIndex);
      // Path entries are {row, col}, while setTarget takes the column first.
      this.hero.setTarget(tile[1], tile[0]);
    }
    // Reached on every walking frame except the arrivals that return early above.
    this.hero.applyMove();
  }
  
  private void drawReachableHighlight()
  {
    for (int i = 0; i < this.map.cols; i++) {
      for (int j = 0; j < this.map.rows; j++)
      {
        // Same culling bounds as MapRenderer.drawBuildings.
        if ((i * 32 / 2 - this.scrollX - j * 32 / 2 < -32) || (i * 32 / 2 - this.scrollX - j * 32 / 2 > GameData.screenWidth) || (j * 16 / 2 - this.scrollY + i * 16 / 2 < -16) || (j * 16 / 2 - this.scrollY + i * 16 / 2 > this.viewHeight)) {
          continue;
        }
        // Any positive value marks a reachable tile, including the hero's own.
        if (this.reachable[j][i] > 0) {
          this.game.graphics.drawImage(this.areaImage, i * 32 / 2 - this.scrollX - j * 32 / 2, j * 16 / 2 - this.scrollY + i * 16 / 2, 20);
        }
      }
    }
    // The path is drawn after the area overlay so it sits on top. Each element is projected with
    // the same isometric formula, taking the column from tile[1] and the row from tile[0].
    if (this.path != null) {
      for (int i = 0; i < this.path.size(); i++)
      {
        byte[] tile = (byte[])this.path.elementAt(i);
        this.game.graphics.drawImage(this.pathImage, tile[1] * 32 / 2 - this.scrollX - tile[0] * 32 / 2, tile[0] * 16 / 2 - this.scrollY + tile[1] * 16 / 2, 20);
      }
    }
  }
  
  private void drawPauseMenu()
  {
    this.game.drawFrame(this.game.graphics, 28, 1, 72, 92);
    for (int i = 0; i < pauseMenuItems.length; i++)
    {
      this.game.graphics.setColor(i == this.menuIndex ? 16777215 : 8421504);
      this.game.graphics.drawString(pauseMenuItems[i], 64, 4 + i * 17, 17);
    }
    this.game.graphics.setColor(16777215);
  }
  
  private void drawUnitDetail()
  {
    this.game.drawFrame(this.game.graphics, 0, 0, GameData.screenWidth, GameData.screenHeight);
    this.game.graphics.drawImage(this.game.portraitImage, 4, 5, 20);
    this.game.graphics.setColor(16777215);
    this.game.graphics.drawString(new StringBuffer().append("金:").append(this.game.saveData.money).toString(), 48, 5, 20);
    this.game.graphics.drawString(new StringBuffer().append("魂:").append(this.game.saveData.soul).toString(), 48, 23, 20);
    // The soldier total is the sum of the three soldiers entries.
    this.game.graphics.drawString(new StringBuffer().append("携带士兵数 - ").append(this.game.saveData.soldiers[0] + this.game.saveData.soldiers[1] + this.game.saveData.soldiers[2]).toString(), 10, 39, 20);
    // Row i shows unitNames[i] with soldiers[i], spaced 18 pixels apart.
    for (int i = 0; i < 3; i++) {
      this.game.graphics.drawString(new StringBuffer().append(GameData.unitNames[i]).append(" - ").append(this.game.saveData.soldiers[i]).toString(), 10, 57 + i * 18, 20);
    }
  }
  
  /**
   * Hero sprites are picked by saveData.mapId, four per map. If a load fails, the stack trace
   * is printed and every image after it stays null.
   */
  public final void loadImages()
  {
    try
    {
      this.heroImages = new Image[4];
      for (int i = 0; i < this.heroImages.length; i++) {
        this.heroImages[i] = Image.createImage(new StringBuffer().append("/image/hero").append(this.game.saveData.mapId).append("_").append(i).append(".png").toString());
      }
      this.groundImage = Image.createImage("/image/ground.png");
      this.buildImage = Image.createImage("/image/build.png");
      this.areaImage = Image.createImage("/image/area.png");
      this.pathImage = Image.createImage("/image/path.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private int getTileCost(int row, int col)
  {
    // The outer ring of cells costs 100, so with any budget below 100 the flood never steps onto
    // it.
    if ((row < 1) || (col < 1) || (row >= this.map.rows - 1) || (col >= this.map.cols - 1)) {
      return 100;
    }
    // Building types 1 and 2 cost one point, like open ground, and types 3 and 4 cost 100. Any
    // other positive value falls through to 1.
    if (this.map.buildingLayout[row][col] > 0) {
      switch (this.map.buildingLayout[row][col])
      {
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
  }
  
  public final byte render()
  {
    // Restarts music track 0 only on the first frame after the main menu was active, then clears
    // the flag so later frames skip it.
    if (this.game.mainMenu.active)
    {
      this.game.music.stopAll();
      this.game.music.play((byte)0);
    }
    this.game.mainMenu.active = false;
    this.game.graphics.setColor(0);
    // Clears a fixed 128×128 area whatever screenWidth and screenHeight are.
    this.game.graphics.fillRect(0, 0, 128, 128);
    if (this.state == -9)
    {
      drawUnitDetail();
    }
    else
    {
      this.map.drawGround();
      if (this.state == 2) {
        drawReachableHighlight();
      }
      if (this.state == 3) {
        // Walking is advanced from render, between the highlight and the cursor, so the step and
        // any state change happen before update is called below.
        updateHeroWalking();
      }
      this.cursor.draw();
      this.map.drawBuildings();
      this.hero.draw();
      // Drawn after the hero so that buildings nearer the viewer cover the sprite.
      this.map.drawHeroNeighbors();
      this.game.drawFooter();
      this.game.graphics.setColor(16777215);
      if (this.state == 0)
      {
        this.game.graphics.drawString("菜单", 8, GameData.screenHeight - 8 - 16, 20);
        this.game.graphics.drawString("选择", GameData.screenWidth - 8, GameData.screenHeight - 8 - 16, 24);
      }
      else if ((this.state == 2) || (this.state == -1) || (this.state == 1))
      {
        this.game.graphics.drawString("取消", 8, GameData.screenHeight - 8 - 16, 20);
        this.game.graphics.drawString("确认", GameData.screenWidth - 8, GameData.screenHeight - 8 - 16, 24);
      }
      if (this.state == 1) {
        drawActionMenu();
      }
      if (this.state == -1)
      {
        drawPauseMenu();
      }
      else if ((!this.messageVisible) && (this.state != 1))
      {
        // Blinking week and remaining-moves labels
        if (this.blinkCounter % 30 > 12)
        {
          this.game.graphics.setColor(0);
          this.game.graphics.drawString(new StringBuffer().append("第").append(this.game.saveData.week + 1).append("周").toString(), this.weekLabelX, GameData.screenHeight - 75, 20);
          this.game.graphics.drawString(new StringBuffer().append("剩余移动力:").append(this.hero.moves).toString(), this.movesLabelX, GameData.screenHeight - 58, 20);
        }
        if (this.blinkCounter > 30) {
          this.blinkCounter = 0;
        } else {
          this.blinkCounter = (byte)(this.blinkCounter + 1);
        }
      }
      if (this.state == -12) {
        drawObjective();
      }
    }
    // The message box is drawn over any state. While it is shown, update only waits for a key to
    // close it.
    if (this.messageVisible)
    {
      this.game.drawFrame(this.game.graphics, 0, 54, GameData.screenWidth, 20);
      this.game.graphics.setColor(16777215);
      this.game.graphics.drawString(this.message, 64, 56, 17);
    }
    // The frame's result comes from update, so input is read after drawing.
    return update();
  }
  
  /**
   * Copies the hero and three building cells at fixed coordinates into saveData. The
   * coordinates must match the ones MapRenderer.initLayout reads back.
   */
  private void storeProgress()
  {
    this.game.saveData.movePoints = this.hero.moves;
    this.game.saveData.heroX = this.hero.tileX;
    this.game.saveData.heroY = this.hero.tileY;
    this.game.saveData.battleCount = this.battlesFought;
    this.game.saveData.buildingStates[0] = this.map.buildingLayout[3][12];
    this.game.saveData.buildingStates[1] = this.map.buildingLayout[13][1];
    this.game.saveData.buildingStates[2] = this.map.buildingLayout[14][11];
  }
  
  // Flood-fills the remaining movement points; the last argument is the direction the fill came from
  private void spreadReachable(byte[][] reach, int row, int col, int moves, int from)
  {
    // Columns 0 and cols−1 and rows below 1 stop the fill. The outer ring's cost of 100 normally
    // stops it earlier.
    if ((col < 1) || (col > this.map.cols - 2) || (row < 1) || (row > this.map.rows)) {
      return;
    }
    // A tile is refilled only when this route leaves more points than any earlier one. This ends
    // the recursion and keeps the best remaining value for each tile.
    if (moves <= reach[row][col]) {
      return;
    }
    reach[row][col] = ((byte)moves);
    // from names the neighbour just left, and the step back to it is skipped. Stepping left passes
    // 3 so the callee does not step right again; stepping right passes 2, stepping up (row − 1)
    // passes 1, and stepping down passes 0. The initial −1 skips nothing.
    if (from != 2)
    {
      int remaining = moves - getTileCost(row, col - 1);
      if (remaining >= 0) {
        spreadReachable(reach, row, col - 1, remaining, 3);
      }
    }
    if (from != 3)
    {
      int remaining = moves - getTileCost(row, col + 1);
      if (remaining >= 0) {
        spreadReachable(reach, row, col + 1, remaining, 2);
      }
    }
    if (from != 0)
    {
      int remaining = moves - getTileCost(row - 1, col);
      if (remaining >= 0) {
        spreadReachable(reach, row - 1, col, remaining, 1);
      }
    }
    if (from != 1)
    {
      int remaining = moves - getTileCost(row + 1, col);
      if (remaining >= 0) {
        spreadReachable(reach, row + 1, col, remaining, 0);
      }
    }
  }
  
  // Walks back from the target towards the start along the highest remaining movement values
  private Vector findPath(int startRow, int startCol, int row, int col)
  {
    // The recursion walks from the target to the start, and elements are appended while it
    // unwinds. The result therefore runs start first and destination last, each as {row, col}.
    Vector steps = null;
    byte[] tile = { (byte)row, (byte)col };
    if ((startRow == row) && (startCol == col))
    {
      steps = new Vector();
      steps.addElement(tile);
      return steps;
    }
    byte left = 0;
    byte right = 0;
    byte up = 0;
    byte down = 0;
    // Neighbours in the outer ring are read as 0 and never win over a reachable one.
    if (col > 1) {
      left = this.reachable[row][(col - 1)];
    }
    if (col < this.map.cols - 2) {
      right = this.reachable[row][(col + 1)];
    }
    if (row > 1) {
      up = this.reachable[(row - 1)][col];
    }
    if (row < this.map.rows - 2) {
      down = this.reachable[(row + 1)][col];
    }
    // Each filled tile got its value from a neighbour holding at least one more point, so the
    // largest neighbour is higher than the current tile. The walk keeps climbing until it meets
    // the start tile. Ties go left, right, up, then down.
    int best = Math.max(Math.max(left, right), Math.max(up, down));
    if (best == left) {
      steps = findPath(startRow, startCol, row, col - 1);
    } else if (best == right) {
      steps = findPath(startRow, startCol, row, col + 1);
    } else if (best == up) {
      steps = findPath(startRow, startCol, row - 1, col);
    } else if (best == down) {
      steps = findPath(startRow, startCol, row + 1, col);
    }
    steps.addElement(tile);
    return steps;
  }
  
  private byte update()
  {
    // While the message is shown, no other input is handled, and closing it always returns to
    // state 0.
    if (this.messageVisible)
    {
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true)) || (this.game.consumeKey(262144, true)))
      {
        this.messageVisible = false;
        this.state = 0;
      }
      return 1;
    }
    switch (this.state)
    {
    case -9: 
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true)) || (this.game.consumeKey(262144, true))) {
        this.state = 0;
      }
      break;
    // Browsing: the four direction key pairs move the cursor. Confirm opens the action menu when
    // the cursor is on the hero and the pause menu elsewhere; back also opens the pause menu.
    case 0: 
      if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true))) {
        this.cursor.move((byte)0);
      }
      if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true))) {
        this.cursor.move((byte)1);
      }
      if ((this.game.consumeKey(2048, true)) || (this.game.consumeKey(16, true))) {
        this.cursor.move((byte)2);
      }
      if ((this.game.consumeKey(8192, true)) || (this.game.consumeKey(64, true))) {
        this.cursor.move((byte)3);
      }
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true))) {
        this.state = ((byte)((this.cursor.col == this.hero.tileX) && (this.cursor.row == this.hero.tileY) ? 1 : -1));
      }
      if (this.game.consumeKey(262144, true)) {
        this.state = -1;
      }
      break;
    // Action menu: the keys for cursor directions 0 and 1 move the selection between entries 0 and
    // 1 without wrapping.
    case 1: 
      if (((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true))) && (this.actionIndex > 0)) {
        this.actionIndex -= 1;
      }
      if (((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true))) && (this.actionIndex < 1)) {
        this.actionIndex += 1;
      }
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true))) {
        switch (this.actionIndex)
        {
        // Entry 0 starts move selection only if move points are left. Otherwise it shows the
        // message, and state stays 1 until the message is closed, which sets 0.
        case 0: 
          if (this.hero.moves <= 0)
          {
            this.messageVisible = true;
            this.message = "移动力不足";
          }
          else
          {
            computeReachable();
            this.state = 2;
          }
          break;
        case 1: 
          this.state = -9;
        }
      }
      if (this.game.consumeKey(262144, true)) {
        this.state = 0;
      }
      break;
    // Destination selection: the path is recomputed only when the cursor lands on a reachable
    // tile, so the last valid path stays drawn while the cursor is elsewhere.
    case 2: 
      if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true)))
      {
        this.cursor.move((byte)0);
        if (this.reachable[this.cursor.row][this.cursor.col] > 0) {
          this.path = findPath(this.hero.tileY, this.hero.tileX, this.cursor.row, this.cursor.col);
        }
      }
      if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true)))
      {
        this.cursor.move((byte)1);
        if (this.reachable[this.cursor.row][this.cursor.col] > 0) {
          this.path = findPath(this.hero.tileY, this.hero.tileX, this.cursor.row, this.cursor.col);
        }
      }
      if ((this.game.consumeKey(2048, true)) || (this.game.consumeKey(16, true)))
      {
        this.cursor.move((byte)2);
        if (this.reachable[this.cursor.row][this.cursor.col] > 0) {
          this.path = findPath(this.hero.tileY, this.hero.tileX, this.cursor.row, this.cursor.col);
        }
      }
      if ((this.game.consumeKey(8192, true)) || (this.game.consumeKey(64, true)))
      {
        this.cursor.move((byte)3);
        if (this.reachable[this.cursor.row][this.cursor.col] > 0) {
          this.path = findPath(this.hero.tileY, this.hero.tileX, this.cursor.row, this.cursor.col);
        }
      }
      // Confirm starts walking only on a reachable tile. updateHeroWalking then runs from render
      // each frame.
      if (((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true))) && (this.reachable[this.cursor.row][this.cursor.col] > 0))
      {
        this.hero.moving = 1;
        this.state = 3;
      }
      // Back returns to the action menu and drops the grid and the path.
      if (this.game.consumeKey(262144, true))
      {
        this.state = 1;
        clearPath();
      }
      break;
    case -12: 
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true)) || (this.game.consumeKey(262144, true))) {
        this.state = -1;
      }
      break;
    // Pause menu: the selection stays between 0 and the last entry, without wrapping.
    case -1: 
      if (((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true))) && (this.menuIndex > 0)) {
        this.menuIndex -= 1;
      }
      if (((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true))) && (this.menuIndex < pauseMenuItems.length - 1)) {
        this.menuIndex += 1;
      }
      if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)) || (this.game.consumeKey(131072, true))) {
        switch (this.menuIndex)
        {
        case 1: 
          this.state = -12;
          break;
        case 4: 
          storeProgress();
          this.game.saveData.save();
          this.message = "储存完毕..";
          this.messageVisible = true;
          this.state = 0;
          break;
        case 2: 
          this.state = 0;
          break;
        case 3: 
          // Hands back 2 and leaves state at −1.
          return 2;
        case 0: 
          // Ending a turn advances the week counter. Every fourth week, gold rises, recruits are
          // reset from recruitDefaults and season counts the four-week periods.
          this.hero.endTurn();
          this.game.saveData.week += 1;
          // Example: when week goes from 3 to 4, season becomes 1 and money rises by incomes[0].
          if (this.game.saveData.week % 4 == 0)
          {
            this.game.saveData.season = this.game.saveData.week / 4;
            this.game.saveData.money += GameData.incomes[0];
            this.game.saveData.recruits[0] = GameData.recruitDefaults[0];
            this.game.saveData.recruits[1] = GameData.recruitDefaults[1];
            this.game.saveData.recruits[2] = GameData.recruitDefaults[2];
          }
          // The end of the first week does not save. It returns 3 with chapter 2 pending
          // instead.
          if (this.game.saveData.week == 1)
          {
            this.game.pendingChapter = 2;
            this.state = 0;
            this.game.pendingDialog = 5;
            return 3;
          }
          storeProgress();
          this.game.saveData.save();
          this.message = "过了一星期";
          this.messageVisible = true;
          this.state = 0;
        }
      }
      // Checked after the confirm handling, so back sets state 0 even after a confirm in the same
      // frame.
      if (this.game.consumeKey(262144, true)) {
        this.state = 0;
      }
      break;
    // One-frame states set by updateHeroWalking on arrival: −10 returns 7, and −11 below returns 3
    // or 8. Each resets state to 0 first.
    case -10: 
      this.state = 0;
      return 7;
    case -11: 
      // Only the first encounter after this screen is built returns 3, chapter 3, which then
      // leads to the battle. Later encounters return 8 directly.
      if (this.firstEncounter)
      {
        this.game.pendingChapter = 3;
        this.game.pendingDialog = 5;
        this.firstEncounter = false;
        this.state = 0;
        return 3;
      }
      this.state = 0;
      return 8;
    }
    return 1;
  }
}
