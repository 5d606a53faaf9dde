package braredex.game.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class saves all score constants for game rating.
 */
public class ScoreConstants {
    private Random rand;
    public int tokenNotPlacedPenalty;
    public int numTokenBonus;
    public int overtakeBonus;
    public int nearNumtknPenalty;
    public float quartScore;
    public float quartComboPenalty;
    public boolean ignoreOpponent;

    /**
     * Number of directions that should be ignored for game rating.
     */
    public int ignoredDirections;

    public ScoreConstants() {
        rand = new Random();

        tokenNotPlacedPenalty = 7;
        numTokenBonus = 4;
        overtakeBonus = 10;
        nearNumtknPenalty = 1;
        quartScore = 5;
        quartComboPenalty = 0;
        ignoreOpponent = false;

        ignoredDirections = 0;
    }

    /**
     * @return A list of distinct, randomly chosen direction indices in [0,9) that have to be ignored.
     */
    public List<Integer> getIgnoredDirections() {
        // ignoredDirections must be within 0 to 9. A negative value makes the ArrayList
        // constructor throw, and more than 9 empties allNums so nextInt(0) throws.
        List<Integer> result;
        if (ignoredDirections == 0) {
            result = new ArrayList<Integer>(0);
        } else {
            // draw without repetition from all possible direction indices
            List<Integer> allNums = new ArrayList<Integer>(9);
            for (int i=0; i<9; i++) {
                allNums.add(i);
            }
            result = new ArrayList<Integer>(ignoredDirections);
            for (int i=0; i<ignoredDirections; i++) {
                // Each call draws anew from an unseeded Random. For example, 3 gives three
                // distinct indices that differ between calls.
                result.add(allNums.remove(rand.nextInt(allNums.size())));
            }
        }
        return result;
    }
}
