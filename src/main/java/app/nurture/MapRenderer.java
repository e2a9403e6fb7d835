/*
 * Draws the map's ground and building tiles as an isometric diamond, shifted by the owning
 * MapScreen's scrollX and scrollY. Cell (column i, row j) has its top-left at x = 16·(i − j) −
 * scrollX and y = 8·(i + j) − scrollY, so cells with a larger i + j are drawn lower on screen.
 * MapScreen calls drawGround first, then its overlays, drawBuildings, the hero, and
 * drawHeroNeighbors last, which repaints the buildings that must cover the hero. Building cells
 * live in the MapData array, which setBuilding edits and which is partly restored from saveData on
 * construction.
 */
package app.nurture;

public final class MapRenderer
{
  int cols;
  int rows;
  byte[][] groundLayout;
  /**
   * The same array object as MapData.buildingLayout, not a copy, so writes here and through
   * setBuilding change MapData's array too.
   */
  byte[][] buildingLayout;
  MapScreen screen;
  
  public MapRenderer(MapScreen mapScreen)
  {
    this.screen = mapScreen;
    initLayout();
  }
  
  private void initLayout()
  {
    this.groundLayout = MapData.groundLayout;
    // Width comes from row 0 alone, so every row is expected to have the same length.
    this.cols = this.groundLayout[0].length;
    this.rows = this.groundLayout.length;
    this.buildingLayout = MapData.buildingLayout;
    // Three building cells at fixed coordinates are restored from buildingStates.
    // MapScreen.storeProgress writes the same cells back.
    this.buildingLayout[3][12] = this.screen.game.saveData.buildingStates[0];
    this.buildingLayout[13][1] = this.screen.game.saveData.buildingStates[1];
    this.buildingLayout[14][11] = this.screen.game.saveData.buildingStates[2];
  }
  
  public final void drawBuildings()
  {
    for (int i = 0; i < this.cols; i++) {
      for (int j = 0; j < this.rows; j++)
      {
        // Skips cells outside the view: a cell is culled when its left edge is more than one tile
        // width (32) left of the screen or past the right edge, or its top is more than 16 pixels
        // above the map area or below viewHeight. Example: i = 3, j = 1 with zero scroll gives x =
        // 32, y = 32.
        if ((i * 32 / 2 - this.screen.scrollX - j * 32 / 2 < -32) || (i * 32 / 2 - this.screen.scrollX - j * 32 / 2 > GameData.screenWidth) || (j * 16 / 2 - this.screen.scrollY + i * 16 / 2 < -16) || (j * 16 / 2 - this.screen.scrollY + i * 16 / 2 > this.screen.viewHeight)) {
          continue;
        }
        // Only values 1 to 3 are drawn, as frames 0 to 2 of buildImage. The 40-pixel-tall tile is
        // lifted 24 pixels so its bottom lines up with the bottom of the 16-pixel ground cell.
        // Anchor 20 is TOP|LEFT.
        if ((this.buildingLayout[j][i] > 0) && (this.buildingLayout[j][i] < 4)) {
          DrawUtil.drawTile(this.screen.game.graphics, this.screen.buildImage, i * 32 / 2 - this.screen.scrollX - j * 32 / 2, j * 16 / 2 - this.screen.scrollY + i * 16 / 2 - 24, 32, 40, this.buildingLayout[j][i] - 1, 20);
        }
      }
    }
  }
  
  public final void drawGround()
  {
    for (int i = 0; i < this.cols; i++) {
      for (int j = 0; j < this.rows; j++)
      {
        // Ground cells get 20 extra pixels below viewHeight before being culled, unlike buildings.
        if ((i * 32 / 2 - this.screen.scrollX - j * 32 / 2 < -32) || (i * 32 / 2 - this.screen.scrollX - j * 32 / 2 > GameData.screenWidth) || (j * 16 / 2 - this.screen.scrollY + i * 16 / 2 < -16) || (j * 16 / 2 - this.screen.scrollY + i * 16 / 2 > this.screen.viewHeight + 20)) {
          continue;
        }
        // The ground frame is the cell value minus one.
        DrawUtil.drawTile(this.screen.game.graphics, this.screen.groundImage, i * 32 / 2 - this.screen.scrollX - j * 32 / 2, j * 16 / 2 - this.screen.scrollY + i * 16 / 2, 32, 16, this.groundLayout[j][i] - 1, 20);
      }
    }
  }
  
  // Redraws the buildings in front of the hero so they overlap the hero sprite
  public final void drawHeroNeighbors()
  {
    // Uses the tile the hero is heading to, so while walking the buildings around the destination
    // are the ones repainted.
    byte col = (byte)(this.screen.hero.targetX + 1);
    byte row = this.screen.hero.targetY;
    // Before indexing, only col > 0 and row < rows are checked. Values are filtered to 1..3 as in
    // drawBuildings.
    if ((col > 0) && (row < this.rows) && (this.buildingLayout[row][col] > 0) && (this.buildingLayout[row][col] < 4)) {
      DrawUtil.drawTile(this.screen.game.graphics, this.screen.buildImage, col * 32 / 2 - this.screen.scrollX - row * 32 / 2, row * 16 / 2 - this.screen.scrollY + col * 16 / 2 - 24, 32, 40, this.buildingLayout[row][col] - 1, 20);
    }
    col = this.screen.hero.targetX;
    row = (byte)(this.screen.hero.targetY + 1);
    if ((col > 0) && (row < this.rows) && (this.buildingLayout[row][col] > 0) && (this.buildingLayout[row][col] < 4)) {
      DrawUtil.drawTile(this.screen.game.graphics, this.screen.buildImage, col * 32 / 2 - this.screen.scrollX - row * 32 / 2, row * 16 / 2 - this.screen.scrollY + col * 16 / 2 - 24, 32, 40, this.buildingLayout[row][col] - 1, 20);
    }
    col = (byte)(this.screen.hero.targetX - 1);
    row = (byte)(this.screen.hero.targetY + 1);
    if ((col > 0) && (row < this.rows) && (this.buildingLayout[row][col] > 0) && (this.buildingLayout[row][col] < 4)) {
      DrawUtil.drawTile(this.screen.game.graphics, this.screen.buildImage, col * 32 / 2 - this.screen.scrollX - row * 32 / 2, row * 16 / 2 - this.screen.scrollY + col * 16 / 2 - 24, 32, 40, this.buildingLayout[row][col] - 1, 20);
    }
  }
  
  public final void setBuilding(byte col, byte row, byte type)
  {
    // Indexes row first, matching the [row][col] order used throughout.
    this.buildingLayout[row][col] = type;
  }
}
