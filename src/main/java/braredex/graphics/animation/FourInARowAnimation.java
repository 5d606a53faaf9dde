/*
 * Animates the scoring of finished lines of four. The constructor holds back the scoring side's
 * score on the frozen situation and clears every newly claimed cell, remembering its value. Each
 * frame then counts the score up, redraws those cells with the eased progress and draws the lines
 * growing in.
 */
package braredex.graphics.animation;

import java.util.ArrayList;
import java.util.List;

import braredex.game.controller.TutorialController;
import braredex.game.model.Board;
import braredex.game.model.Cell;
import braredex.game.model.CellPosition;
import braredex.game.model.ExtendedSituation;
import braredex.graphics.GameRenderer;
import braredex.platformSpecific.GraphicsAdapter;
import braredex.platformSpecific.SoundPlayer;

public class FourInARowAnimation extends Animation {

    private List<CellPosition> toFortifyPositions = new ArrayList<CellPosition>();
    private List<Integer> toFortifyVals = new ArrayList<Integer>();
    private List<CellPosition> recentLines;
    private float scoreBefore;  //score before the player gets the points for making the lines

    public FourInARowAnimation(ExtendedSituation frozenSituation, Board stateBefore, List<CellPosition> recentLines) {
        // 1200 ms during the tutorial and 750 ms otherwise, before any tutorial slow-down applied
        // by the base class.
        super(frozenSituation, TutorialController.isInProgress()? 1200 : 750);
        this.recentLines = recentLines;
        // The score picked by isBlueOnTurn is saved and replaced by -1, and renderFrame draws it
        // instead as it counts up.
        if(frozenSituation.isBlueOnTurn()) {
            scoreBefore = frozenSituation.whiteScore;
            frozenSituation.whiteScore = -1;
        }
        else {
            scoreBefore = frozenSituation.blackScore;
            frozenSituation.blackScore = -1;
        }
        // recentLines holds start/end pairs, so the loop steps by two.
        for (int i = 0; i < recentLines.size(); i+=2) {
            CellPosition start = recentLines.get(i);
            CellPosition end = recentLines.get(i+1);
            // A line of four spans three steps, so dividing by 3 gives a unit step; a line from
            // column 2 to column 5 gives dCol 1.
            int dCol = (end.col-start.col)/3;
            int dRow = (end.row-start.row)/3;
            for(int j = 0; j < 4; j++) {
                int nRow = start.row + j*dRow;
                int nCol = start.col + j*dCol;
                toFortifyPositions.add(new CellPosition(nRow, nCol));
                // Cells fortified before the move get a null entry so renderFrame skips them,
                // which keeps both lists in step by index.
                if(stateBefore.getCell(nRow, nCol).isFortified())
                    toFortifyVals.add(null);
                else {
                    Cell cell = frozenSituation.getBoard().getCell(nRow, nCol);
                    toFortifyVals.add((int)cell.getValue());    //value before setting clear
                    cell.clear();
                }
            }
        }
    }

    @Override
    public void init(GameRenderer renderer) {
        SoundPlayer.playSound("fort");
    }

    @Override
    public void renderFrame(float t, GameRenderer renderer, GraphicsAdapter g) {
        float tt = AnimationPlayer.smoothstep(t);
        // Each line adds one point at t = 1; two lines mean four entries and +2.
        renderer.renderScore(frozenSituation.isBlueOnTurn(), scoreBefore + recentLines.size() * tt / 2);
        for(int i = 0; i < toFortifyPositions.size(); i++) {
            CellPosition c = toFortifyPositions.get(i);
            if(toFortifyVals.get(i) == null)
                continue;
            renderer.renderCell(c.row, c.col, toFortifyVals.get(i), false, tt, false);
        }
        // Lines reach full length at two thirds of the eased progress and stay complete after.
        renderer.renderLines(recentLines, frozenSituation.isBlueOnTurn(), clamp(1.5f*tt));
    }

    private float clamp(float tt) {
        if(tt < 0)
            tt = 0;
        if(tt > 1)
            tt = 1;
        return tt;
    }

}
