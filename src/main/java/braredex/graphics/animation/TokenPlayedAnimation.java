/*
 * Animates the playing of a token. The constructor puts the token on the frozen board and clears
 * each on-board neighbour, at a distance of the token's absolute value, that is neither fortified
 * nor holding a token, saving its value. Threats are taken off the frozen situation so the
 * renderer does not draw them as they stand. Each frame fades those threats out and moves each
 * cleared neighbour from its old value toward old value plus token.
 */
package braredex.graphics.animation;

import java.util.List;

import braredex.game.model.Cell;
import braredex.game.model.ExtendedSituation;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.platformSpecific.GraphicsAdapter;
import braredex.platformSpecific.SoundPlayer;

public class TokenPlayedAnimation extends Animation {

    /**
     * Indexed [i+1][j+1] for row and column offsets -1..1; cells not saved keep 0.
     */
    private byte[][] oldVals;
    private float lastT;
    private List<Turn> threats;
    private Turn turn;

    public TokenPlayedAnimation(Turn turn, ExtendedSituation frozenSit) {
        super(frozenSit, 400);
        oldVals = new byte[3][3];
        lastT = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int nCol = turn.col + Math.abs(turn.token) * j;
                int nRow = turn.row + Math.abs(turn.token) * i;
                if(i == 0 && j == 0) {  //played token
                    // Needs the played position to be on the board, since only neighbours are
                    // checked with onBoard.
                    frozenSituation.getBoard().getCell(nRow, nCol).setNumToken(turn.token);
                } else if(frozenSit.getBoard().onBoard(nRow, nCol)) {   //change of board cell
                    Cell cell = frozenSituation.getBoard().getCell(nRow, nCol);
                    if(!cell.isFortified() && cell.getNumToken() == 0) {
                        oldVals[i+1][j+1] = cell.getValue();
                        cell.clear();
                    }
                }
            }
        }
        threats = frozenSituation.threats;
        frozenSituation.threats = null;
        this.turn = turn;
    }

    @Override
    public void init(GameRenderer renderer) {
        SoundPlayer.playSound("token");
    }

    @Override
    public void renderFrame(float t, GameRenderer renderer, GraphicsAdapter g) {
        // With a 400 ms length, tFade only reaches 0.8 at t = 1, so the threats are still faintly
        // drawn at the end.
        float tFade = (getLengthInMilis()*t) / 500.0f;   //threats fade out over 500 ms
        if(tFade > 1)
            tFade = 1;
        if(threats != null) {
            // The threats are put back only while they are drawn fading.
            frozenSituation.threats = threats;
            renderer.renderThreats(frozenSituation,1-tFade);
            frozenSituation.threats = null;
        }
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int nCol = turn.col + Math.abs(turn.token) * j;
                int nRow = turn.row + Math.abs(turn.token) * i;
                if(i == 0 && j == 0)    //already played
                    continue;
                if (frozenSituation.getBoard().onBoard(nRow, nCol)) {   //change of board cell
                    Cell cell = frozenSituation.getBoard().getCell(nRow, nCol);
                    if(!cell.isFortified() && cell.getNumToken() == 0) {
                        byte oldVal = oldVals[i+1][j+1];    //oldVals      0  1  2   indexes
                        // Neighbour values change only during the last 60% of the animation; t at
                        // most 1 keeps tt at or below 1.
                        float tt = (t-0.4f)/(0.6f);   //animation between              -1 0  1   turn.row/turn.col + ? (i and j in the loop)
                        if(tt< 0)
                            tt = 0;                            //0.4 and 1
                        // For old value 2 and token -1, t = 0.7 gives tt 0.5 and a drawn value of
                        // 1.5.
                        float iVal = (1-tt) * oldVal + (turn.token + oldVal) * tt;
                        renderer.renderCell(nRow, nCol, iVal, false, 0, false);
                    }
                }
            }
        }
        lastT = t;
    }

}
