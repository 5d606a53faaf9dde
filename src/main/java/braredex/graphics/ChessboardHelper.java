package braredex.graphics;

import braredex.graphics.utilities.Rectangle;
import braredex.platformSpecific.GraphicsAdapter;

/**
 * Class to help with drawing the chessboard.
 */
public class ChessboardHelper {
    public enum ScreenMode {
        LONG,
        SHORT,
        PREVIEW
    }

    private int boardSize;
    private int xOffset;
    private int yOffset;
    private int cellSize;
    private int size;
    private int border;
    private int dividerPadding;

    public ChessboardHelper(int boardSize) {
        this.boardSize = boardSize;
    }

    private void drawLabel(String label, int x, int y, GraphicsAdapter g) {
        g.setTransparentColor(0, 0.5f);
        g.setFont(FontStyle.DECORATED, cellSize/4f);
        float w = g.getStringWidth(label);
        // Centers the text on x and moves it down by half the font size.
        g.drawString(label, x-w/2, y+cellSize/8f);
    }

    /**
     * @param offset space taken by the action bar; on top in portrait mode, on the left side otherwise
     */
    public void update(int width, int height, int offset, boolean port, ScreenMode screenMode) {
        // border must be set first because calculateCellSize reads it. Example: a shorter side of
        // 1080 gives 1, 540 rounds up to 1, and 500 gives 0.
        border = Math.round(Math.min(width, height)/1080f);
        int gameAreaHeight = height - offset*(port?1:0);
        cellSize = calculateCellSize(width - offset*(port?0:1), gameAreaHeight, screenMode);
        size = cellSize * boardSize + border*2;
        boolean shortScreen = screenMode == ScreenMode.SHORT || screenMode == ScreenMode.PREVIEW;
        // In landscape the action bar sits on the left, so it is removed from the width before
        // centering and then added back as a shift.
        xOffset = (width-offset*(port?0:1)-size) / 2 + offset*(port?0:1);
        // Short and preview modes put the board at the top of the game area instead of centering
        // it vertically.
        yOffset =
                ((shortScreen?0:1)*(height-offset*(port?1:0)-size) / 2) // the center position
                + offset*(port?1:0); // plus the space needed for the action bar
        // The offsets now point at the first playable cell, inside the border.
        xOffset += border;
        yOffset += border;
        dividerPadding = Math.round(cellSize*0.25f);
    }

    private int calculateCellSize(int width, int gameAreaHeight, ScreenMode screenMode) {
        int dim = Math.min(width, gameAreaHeight);
        int i = 0;
        int ofs = dim % boardSize / 2;
        // Finds the smallest per-cell shrink i that leaves each side a margin of at least border
        // plus 2.8% of dim. Example: dim 1000, boardSize 8 and border 1 give ofs 0 and a needed
        // margin of 29, so i is 8 and cells are 117.
        while (boardSize/2*i+ofs < border+dim*0.028f) {
            i++;
        }
        int cSize = dim/boardSize-i;
        if (screenMode == ScreenMode.SHORT) {
            // Short mode also caps the cell so that boardSize plus 3.6 cells fit the game area
            // height.
            cSize = Math.min(cSize, (int) (gameAreaHeight/(boardSize+3.6f)));
        }
        return cSize;
    }

    public int getCellSize() {
        return cellSize;
    }

    /**
     * Returns a rectangle with the bounds of the board.
     * Note that the board may be larger due to the dividers in the middle of the board.
     * For the exact board bounds, see {@link #getBoundsWithoutDividers()}.
     * Alternatively, to get just the playable section, see {@link #getPlayableBounds()}.
     * @return The board bounds including potential the dividers in the middle of the board.
     */
    public Rectangle getBounds() {
        return new Rectangle(xOffset-border, yOffset-border-dividerPadding, size, size+dividerPadding*2);
    }

    /**
     * Returns a rectangle with the bounds of the board.
     * Note that this is exact. In particular, the board may be smaller than the board with
     * dividers in the middle of the board that is given by {@link #getBounds()}.
     * @return The exact board bounds.
     */
    public Rectangle getBoundsWithoutDividers() {
        return new Rectangle(xOffset-border, yOffset-border, size, size);
    }

    /**
     * @return The bounds of the actually playable cells of the board.
     */
    public Rectangle getPlayableBounds() {
        return new Rectangle(xOffset, yOffset, cellSize * boardSize, cellSize * boardSize);
    }

    public int getCellX(int col) {
        return xOffset + cellSize*col;
    }

    public int getCellY(int row) {
        return yOffset + cellSize*row;
    }
}
