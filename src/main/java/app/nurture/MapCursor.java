/*
 * Holds a tile position on an isometric map and draws a cursor image there. move() clamps the
 * column or row, then updatePosition() turns the tile into pixel coordinates and asks MapScreen to
 * scroll to them. draw() subtracts the map's scroll, so the cursor stays on its tile.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map cursor for navigation and interaction
 */
public final class MapCursor {
    Image cursorImage;
    byte col, row;
    int screenX, screenY;
    MapScreen map;

    public MapCursor(MapScreen mapScreen, byte col, byte row) {
        this.map = mapScreen;
        loadImage();
        this.col = col;
        this.row = row;
        // Isometric projection: col 3, row 1 gives x = (3-1)*16 = 32 and y = (3+1)*8 = 32.
        screenX = (col * 16) - (row * 16);
        screenY = (col * 8) + (row * 8);
    }

    private void loadImage() {
        try {
            cursorImage = Image.createImage("/image/cursor.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void move(byte direction) {
        switch (direction) {
            case 0: // Up
                // Moves stop one tile short of each edge, keeping row in 1..rows-2 and col in
                // 1..cols-2.
                if (row > 1) row--;
                break;
            case 1: // Down
                if (row < map.map.rows - 2) row++;
                break;
            case 2: // Left
                if (col > 1) col--;
                break;
            case 3: // Right
                if (col < map.map.cols - 2) col++;
                break;
        }
        updatePosition();
    }

    private void updatePosition() {
        screenX = (col * 16) - (row * 16);
        screenY = (col * 8) + (row * 8);
        map.setScroll(screenX, screenY);
    }

    public final void draw() {
        map.game.graphics.drawImage(cursorImage,
            screenX - map.scrollX,
            screenY - map.scrollY,
            Graphics.TOP | Graphics.LEFT);
    }
}
