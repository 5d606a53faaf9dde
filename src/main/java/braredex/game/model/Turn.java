/*
 * Holds one move as a row, column and token, each narrowed to a byte, with equality over all three
 * fields and a hash from position only.
 */
package braredex.game.model;

import java.io.Serializable;

/**
 * A class to bundle information of one turn.
 * You can compare it with equals();
 */
public class Turn implements Serializable {
    public byte row;
    public byte col;
    public byte token;

    public Turn(int row, int col, int token) {
        this.row = (byte) row;
        this.col = (byte) col;
        this.token = (byte) token;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj!=null && getClass()==obj.getClass()) {
            Turn other = (Turn) obj;
            if (row==other.row && col==other.col && token==other.token)
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Turns that differ only in token share a hash, which stays consistent with equals; for
        // example row 2, col 3 hashes to 31.
        return row*14 + col;
    }

    @Override
    public String toString() {
        return "Turn{" +
                "row=" + row +
                ", col=" + col +
                ", token=" + token +
                '}';
    }
}
