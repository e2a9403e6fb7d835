/*
 * Holds the static tables DialogScreen reads: the rows of the chapter being shown, a one-row
 * default for level 0, the kind 2 choice rows with their width, and each character's portrait
 * side.
 */
package app.nurture;

/**
 * Tables of DialogScreen. A chapter row is {kind, scene, character, text index, next row}; row 0
 * is never shown.
 */
public final class ChapterData {
	/**
	 * Rows of the chapter being shown, set by DialogScreen.loadChapter.
	 */
	static int[][] chapterTable;
	/**
	 * Level 0 rows, which load no text file.
	 */
	static final int[][] defaultTable = { { 0, 0, 0, 0, 0 } };
	/**
	 * Choice tables of kind 2 rows, rowWidth entries a choice.
	 */
	static int[][] rowTable;
	static final int[][] defaultRowTable = { {} };
	static final int rowWidth = 2;
	/**
	 * Side of the portrait of each character of GameData.characterNames: -1 left, 1 right.
	 */
	static final byte[] sides = { -1, -1, 1, 1 };
}
