package braredex.game.model;

import java.io.Serializable;

/**
 * Encapsulates a current game situation.
 * This can also get serialized.
 */
public class Situation implements Serializable {
    private Board board;
    /** whiteTokens[0] counts the blue 1-tokens, whiteTokens[1] the blue 2-tokens and so on */
    private byte[] whiteTokens;
    /** blackTokens[0] counts the red 1-tokens, blackTokens[1] the red 2-tokens and so on */
    private byte[] blackTokens;
    private boolean whiteOnTurn;

    /**
     * Copies exactly the first 6 counts of each array, so each array must hold at least 6. The
     * board is kept by reference.
     */
    public Situation(Board board, byte[] whiteTokens, byte[] blackTokens, boolean whiteOnTurn) {
        this.whiteTokens = new byte[6];
        this.blackTokens = new byte[6];
        this.board = board;
        System.arraycopy(whiteTokens, 0, this.whiteTokens, 0, 6);
        System.arraycopy(blackTokens, 0, this.blackTokens, 0, 6);
        this.whiteOnTurn = whiteOnTurn;
    }

    /**
     * Same as above, but each count is narrowed to byte, so values outside -128..127 wrap.
     */
    public Situation(Board board, int[] whiteTokens, int[] blackTokens, boolean whiteOnTurn) {
        this.whiteTokens = new byte[6];
        this.blackTokens = new byte[6];
        this.board = board;
        for (int i=0; i<6; i++) {
            this.whiteTokens[i] = (byte)whiteTokens[i];
            this.blackTokens[i] = (byte)blackTokens[i];
        }
        this.whiteOnTurn = whiteOnTurn;
    }

    /**
     * @return Array of number of tokens for each value.
     */
    public byte[] getBlackTokens() {
        // Returns the internal array, so changes by the caller alter this situation. The same
        // holds for getWhiteTokens.
        return blackTokens;
    }

    public Board getBoard() {
        return board;
    }

    /**
     * @return Array of number of tokens for each value.
     */
    public byte[] getWhiteTokens() {
        return whiteTokens;
    }

    public boolean isBlueOnTurn() {
        return whiteOnTurn;
    }

    @Override
    public String toString() {
        return "Turn: " + board.getNumTurns();
    }

    /**
     * @return The number of tokens that are left in the game.
     */
    public int countRemainingTurns() {
        // Sums the counts of both colors over all 6 values. For example, one token of each value
        // per side gives 12.
        int count = 0;
        for (int i=0; i<6; i++) {
            count += whiteTokens[i] + blackTokens[i];
        }
        return count;
    }
}
