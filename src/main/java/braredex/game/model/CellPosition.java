package braredex.game.model;

import java.io.Serializable;

/**
 * A row and column on the board. Two positions with the same row and column are equal.
 */
public class CellPosition implements Serializable {
    public int row;
    public int col;

    public CellPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj!=null && getClass()==obj.getClass()) {
            CellPosition other = (CellPosition) obj;
            if (row==other.row && col==other.col)
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return row*14 + col;
    }
}
