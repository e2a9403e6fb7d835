/*
 * Draws an isometric tile map in two layers, ground and buildings, from grids taken from MapData.
 * It uses the owning MapScreen's scroll offsets, viewport height, images and graphics. Cell (row,
 * col) projects to screen x = col*16 - row*16 - offsetX and y = row*8 + col*8 - offsetY, so col 3,
 * row 1 with zero offsets lands at (32, 32). MapScreen.render calls drawGround, then
 * drawBuildings, then draws the hero, then calls drawHeroNeighbors so that nearby buildings are
 * painted over the hero.
 */
package app.rpg;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer {
    MapScreen owner;
    /**
     * This is the same array object as MapData.buildingCells, so writes here and through setCell
     * also change that shared grid. A value of 0 means no building; any other value v selects
     * frame v - 1 of the building image.
     */
    byte[][] buildings;
    byte[][] ground;
    int rows;
    int cols;

    public MapRenderer(MapScreen owner) {
        this.owner = owner;
        loadMaps();
    }

    private void loadMaps() {
        ground = MapData.groundCells;
        cols = ground[0].length;
        rows = ground.length;
        buildings = MapData.buildingCells;
        // These three cells are restored from the player's saved states, and
        // MapScreen.saveProgress writes back from the same coordinates, so both places must change
        // together.
        buildings[3][12] = owner.game.player.buildingStates[0];
        buildings[13][1] = owner.game.player.buildingStates[1];
        buildings[14][11] = owner.game.player.buildingStates[2];
    }

    public final void drawBuildings() {
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                // Draws only cells whose tile lies in the visible region, allowing one tile width
                // to the left and one tile height above the edge, and only non-empty cells. The
                // 32x40 frame is lifted 24 pixels so its base sits on the 16-pixel ground tile.
                if (col * 32 / 2 - owner.offsetX - row * 32 / 2 >= -32 && col * 32 / 2 - owner.offsetX - row * 32 / 2 <= GameConfig.width && row * 16 / 2 - owner.offsetY + col * 16 / 2 >= -16 && row * 16 / 2 - owner.offsetY + col * 16 / 2 <= owner.screenHeight && buildings[row][col] > 0) {
                    TextDraw.drawFrame(owner.game.graphics, owner.buildingImage, col * 32 / 2 - owner.offsetX - row * 32 / 2, row * 16 / 2 - owner.offsetY + col * 16 / 2 - 24, 32, 40, buildings[row][col] - 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    public final void drawGround() {
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                if (col * 32 / 2 - owner.offsetX - row * 32 / 2 >= -32 && col * 32 / 2 - owner.offsetX - row * 32 / 2 <= GameConfig.width && row * 16 / 2 - owner.offsetY + col * 16 / 2 >= -16 && row * 16 / 2 - owner.offsetY + col * 16 / 2 <= owner.screenHeight) {
                    // Ground values are frame numbers counted from 1, so value 1 draws frame 0;
                    // unlike buildings, every visible cell is drawn.
                    TextDraw.drawFrame(owner.game.graphics, owner.groundImage, col * 32 / 2 - owner.offsetX - row * 32 / 2, row * 16 / 2 - owner.offsetY + col * 16 / 2, 32, 16, ground[row][col] - 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    // Redraws the buildings next to the hero so they overlap the hero sprite.
    public final void drawHeroNeighbors() {
        byte col;
        byte row;
        // The three checks cover the cell at col+1 on the hero's row, the cell at row+1 on the
        // hero's column, and the cell at col-1, row+1, using the same lifted frame as
        // drawBuildings.
        if ((col = (byte) (owner.hero.curX + 1)) > 0 && (row = owner.hero.curY) < rows && buildings[row][col] > 0) {
            TextDraw.drawFrame(owner.game.graphics, owner.buildingImage, col * 32 / 2 - owner.offsetX - row * 32 / 2, row * 16 / 2 - owner.offsetY + col * 16 / 2 - 24, 32, 40, buildings[row][col] - 1, Graphics.TOP | Graphics.LEFT);
        }

        if ((col = owner.hero.curX) > 0 && (row = (byte) (owner.hero.curY + 1)) < rows && buildings[row][col] > 0) {
            TextDraw.drawFrame(owner.game.graphics, owner.buildingImage, col * 32 / 2 - owner.offsetX - row * 32 / 2, row * 16 / 2 - owner.offsetY + col * 16 / 2 - 24, 32, 40, buildings[row][col] - 1, Graphics.TOP | Graphics.LEFT);
        }

        if ((col = (byte) (owner.hero.curX - 1)) > 0 && (row = (byte) (owner.hero.curY + 1)) < rows && buildings[row][col] > 0) {
            TextDraw.drawFrame(owner.game.graphics, owner.buildingImage, col * 32 / 2 - owner.offsetX - row * 32 / 2, row * 16 / 2 - owner.offsetY + col * 16 / 2 - 24, 32, 40, buildings[row][col] - 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void setCell(byte col, byte row, byte value) {
        buildings[row][col] = value;
    }
}
