/*
 * Draws a block of 16-pixel tiles from one image, clipped to the screen: paint turns the view's
 * top-left corner into a column and row range and draws each visible cell, with the getters
 * exposing where the block sits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// one piece of a stage's background: columns x rows cells of 16x16 pixels, the bottom row the ground
final class Particle {
	private Image tiles;
	private int left;
	private int top;
	private int columns;
	private int rows;

	Particle(Image tiles, int left, int top, int columns, int rows) {
		this.tiles = tiles;
		this.left = left;
		this.top = top;
		this.columns = columns;
		this.rows = rows;
	}

	final int getLeft() {
		return this.left;
	}

	final int getTop() {
		return this.top;
	}

	final int getColumns() {
		return this.columns;
	}

	final int getRows() {
		return this.rows;
	}

	final void paint(Graphics g, int viewLeft, int viewTop) {
		// Shifting by 4 divides by 16, so a view 40 pixels past left starts at column 2.
		int firstColumn = Math.max(0, (viewLeft - this.left) >> 4);
		// Adding 15 rounds up so a partly visible column is still drawn; the bound is exclusive.
		int lastColumn = Math.min(this.columns, (viewLeft + GameScreen.screenWidth - this.left + 15) >> 4);
		int firstRow = Math.max(0, (viewTop - this.top) >> 4);
		int lastRow = Math.min(this.rows, (viewTop + GameScreen.screenHeight - this.top + 15) >> 4);
		for (int row = firstRow; row < lastRow; row++) {
			// The bottom row takes the tile at x 16, every other row the one at x 0.
			int tile = row == this.rows - 1 ? 16 : 0;
			for (int column = firstColumn; column < lastColumn; column++) {
				g.drawRegion(this.tiles, tile, 0, 16, 16, Sprite.TRANS_NONE, this.left + (column << 4), this.top + (row << 4), Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
