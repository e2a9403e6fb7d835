/*
 * Holds shared static grid tables: a step pattern, grid size and cell arrays.
 */
package app.rpg;

public final class GameData
{
	public static final byte[] steps =
	{ -1, 1, -1, 1, -1 };

	static byte gridSize = 5;

	static int[][] initialCells =
	{ { 0, 0, 0, 0, 0 } };

	static int[][] cells = { {} };

	static int[][] rows;

	static int[][] mapCells;
}
