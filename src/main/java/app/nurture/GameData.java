/*
 * Shared constant tables and screen-wide statics for the other classes: unit names and stat rows,
 * recruit costs and caps, frame padding, direction steps and the font. The static block measures
 * the font once at class load. screenWidth and screenHeight stay 0 until GameScreen's constructor
 * sets them to 128 and 116.
 */
package app.nurture;

import javax.microedition.lcdui.Font;

public final class GameData {   
	public static final String[] characterNames = { "", "尼古拉", "格里非斯", "梅迪亚" };
	/**
	 * Row picked by SaveManager.mapId; column 0 seeds maxMovePoints and column 1 seeds maxMp.
	 */
	public static final int[][] sizeTable = { { 5, 3 }, { 3, 4 } };
	/**
	 * Entry 0 is the fill colour passed for the centred message box in GameScreen.drawTextBox.
	 */
	public static final int[] colorTable = { 16776955, 16758019 };
	public static final int[][] colorPairs = { { 0, 16777215 }, { 16134668, 16158732 }, { 5028729, 3336754 } };
	public static final int[] incomes = { 400, 300, 300, 300 };
	public static final int[][] maxUnits = { { 100, 60, 80 }, { 80, 40, 60 } };
	public static final int[] recruitDefaults = {10, 3, 6};
	public static final int[] goldCosts = {20, 50, 35};
	public static final int[] soulCosts = {1, 4, 2};	
    public static final int[] levelCaps = {5, 10};
	/**
	 * drawTextBox adds entries 0 and 1 to the box height and subtracts entries 2 and 3 from its
	 * width.
	 */
	public static final byte[] frameSizes = {9, 9, 9, 9};
	public static final byte[] panelMargins = {12, 12, 15, 15};
	public static final String unitNames[] = {
		"魔 战 士",
		"亡灵巫师",
		"狙 击 手",
		"蓝龙",
		"骷髅",
		"哥布林"
	};
	public static final int unitStats[][] = {
		{30, 10, 5, 5, 1},
		{20, 12, 2, 3, 3},
		{15, 8, 4, 6, 5},
		{30, 8, 2, 3, 1},
		{20, 5, 1, 3, 1},
		{15, 6, 2, 3, 1}
	};
	static final int[] dxTable = {-1, 1, 0, 0};
	static final int[] dyTable = {0, 0, -1, 1};
	static Font font = Font.getFont(0, 0, 8);
	static int fontHeight;
	static int screenWidth;
	static int screenHeight;

	static {
        fontHeight = font.getHeight();
        screenWidth = 0;
        screenHeight = 0;
    }
}
