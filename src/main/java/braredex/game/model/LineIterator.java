package braredex.game.model;

import java.io.Serializable;

/**
 * A class to iterate over lines in a square grid.
 * The iteration starts at an edge of the grid and runs until the line leaves the grid.
 */
public class LineIterator implements Serializable {
    /** The column number where the iteration starts */
    private byte colStart;
    /** The row number where the iteration starts */
    private byte rowStart;
    /** The column increment */
    private byte colInc;
    /** The row increment */
    private byte rowInc;

    /** The current column.
     * This might be outside the grid after all iteration cells have been processed.
     * */
    private byte col;
    /** The current row.
     * This might be outside the grid after all iteration cells have been processed.
     * */
    private byte row;

    /** The number of iteration cycles */
    private byte count;
    /** The current number of iteration cycles.
     * When this has reached {@link #count} there are no more cells in the iteration.
     * */
    private byte i;

    /**
     * Created only by Pool, which configures each instance through setTo before handing it out.
     */
    private LineIterator() {
        // constructor for use of the pool
    }

    /**
     * Moves to the edge cell of the line through (initRow, initCol) and counts its cells. Because
     * the direction is normalized first, opposite directions give the same iteration.
     */
    private void setTo(int initRow, int initCol, int rowInc, int colInc, int boardSize) {
        // normalize the direction so that it points to the right, or down for vertical lines
        if (colInc==1 || (colInc==0 && rowInc==1)) {
            this.colInc = (byte) colInc;
            this.rowInc = (byte) rowInc;
        } else {
            this.colInc = (byte) -colInc;
            this.rowInc = (byte) -rowInc;
        }

        if (this.colInc == 0) {
            colStart = (byte) initCol;
            rowStart = 0;
            count = (byte) boardSize;
        } else if (this.rowInc == 0) {
            colStart = 0;
            rowStart = (byte) initRow;
            count = (byte) boardSize;
        } else {
            // For diagonals the start is found by stepping back (column -1, row -rowInc) until a
            // column or row edge is reached.
            int rowSteps;
            if (this.rowInc == 1) {
                rowSteps = initRow;
            } else {
                rowSteps = boardSize - 1 - initRow;
            }

            // Example with boardSize 6: from row 2, column 4 going down-right, rowSteps is 2, so
            // the start is (0,2) and count is 4. From row 2, column 1 going up-right, rowSteps is
            // 3, so the start is (3,0) and count is 4.
            colStart = (byte) (initCol - Math.min(initCol, rowSteps));
            rowStart = (byte) (initRow - this.rowInc*Math.min(initCol, rowSteps));
            count = (byte) (boardSize - Math.max(colStart, this.rowInc == 1 ? rowStart : boardSize - 1 - rowStart));
        }

        // Leaves the iterator on the start cell.
        reset();
    }

    /**
     * @return The column number of the current iteration cell.
     * This is guaranteed to be in the bounds [0,boardSize) if and only if {@link #isOnBoard()} returns true.
     */
    public byte getCol() {
        return col;
    }

    /**
     * @return The row number of the current iteration cell.
     * This is guaranteed to be in the bounds [0,boardSize) if and only if {@link #isOnBoard()} returns true.
     */
    public byte getRow() {
        return row;
    }

    /** @return The column increment */
    public byte getColInc() {
        return colInc;
    }

    /** @return The row increment */
    public byte getRowInc() {
        return rowInc;
    }

    /**
     * Moves on to the next cell in the iteration.
     * Note that this might move outside the board bounds. In this case {@link #isOnBoard()} returns false.
     */
    public void nextCell() {
        col += colInc;
        row += rowInc;
        i++;
    }

    /**
     * @return True if a board cell is at the current iteration position.
     */
    public boolean isOnBoard() {
        // Depends only on the step counter, not on the row and column.
        return i<count;
    }

    /**
     * Resets the iterator to the starting position.
     */
    public void reset() {
        col = colStart;
        row = rowStart;
        i = 0;
    }

    /**
     * Only start and direction are compared, so iterators over the same line are equal wherever
     * they currently stand.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj!=null && getClass()==obj.getClass()) {
            LineIterator other = (LineIterator) obj;
            if (colStart==other.colStart && rowStart==other.rowStart && colInc==other.colInc && rowInc==other.rowInc)
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the increments. Equal iterators always share them, so this agrees with equals.
        return (colInc + 159)*53 + rowInc;
    }

    /**
     * Pool of reusable line iterator objects.
     */
    public static class Pool implements Serializable {
        private LineIterator[] iterators = new LineIterator[64];
        private int index = 0;

        public Pool() {
            for (int i=0; i<64; i++) {
                iterators[i] = new LineIterator();
            }
        }

        /**
         * Hands out the 64 objects in turn, so an iterator is overwritten by the 64th later call.
         * Never hold more than 64 at once.
         */
        public LineIterator getIterator(int initRow, int initCol, int rowInc, int colInc, int boardSize) {
            LineIterator it = iterators[index];
            it.setTo(initRow, initCol, rowInc, colInc, boardSize);
            index = (index+1) % 64;
            return it;
        }
    }

}
