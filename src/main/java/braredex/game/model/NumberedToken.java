package braredex.game.model;

import java.io.Serializable;

/**
 * A class to bundle a token value and its color.
 */
public class NumberedToken implements Serializable {
    public boolean blue;
    public byte val;
    public boolean top;

    public NumberedToken(boolean blue, int val, boolean top) {
        this.blue = blue;
        this.val = (byte) val;
        this.top = top;
    }

    /**
     * @return The board value of this token. Can be positive or negative.
     */
    public byte asBoardVal() {
        // Blue tokens are positive on the board and the other color is negative. A value of 0
        // gives 0 for either color.
        return blue?val:(byte) -val;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj!=null && getClass()==obj.getClass()) {
            NumberedToken other = (NumberedToken) obj;
            if (blue==other.blue && val==other.val && top==other.top)
                result = true;
        }
        return result;
    }
}
