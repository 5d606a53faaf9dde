/*
 * Keeps per-mode current and best ratings and computes Elo-style changes after games against
 * computer opponents. Arrays are indexed by GameMode ordinal. getScoreDiff combines the expected
 * win chance, a K factor scaled by board size, and a distance factor. The scores are packed into a
 * byte array for cloud snapshots. processSnapshotConflict merges two saves, uploads the merged
 * scores to leaderboards and writes them back. All state is static.
 */
package braredex.score;

import android.content.res.Resources;
import android.text.Html;
import android.text.SpannedString;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;

import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.gui.R;

public class Score {

    public static final int K_FACTOR = 40;
    public static final int K_FACTOR_FORT = 15;

    /**
     * Row per GameMode ordinal, column per PlayerType ordinal minus one; see getAIScore.
     */
    private final static int[][] COMPUTER = {
        {200, 500, 900, 1500, 2300},
        {200, 500, 900, 1500, 2300},
        {300, 700, 1200, 2000, 3000}
    };

    /**
     * Three slots each, one per mode ordinal; best values only rise, except when loadFromByteArray
     * overwrites them.
     */
    private static int[] playerScore = {0, 0, 0};
    private static int[] bestScore = {0, 0, 0};

    private static String accountId = "";

    public static enum Result {LOSS, WIN, DRAW}

    private Score(){}

    /**
     * Standard Elo expectation: at 500 against 900 the exponent is 1, giving 1/(1+10) ≈ 0.091.
     */
    public static double getExpectedWinChance(int currElo, int oponentElo) {
        return 1.0 / (1 + Math.pow(10.0, (oponentElo - currElo) / 400.0));
    }

    private static float getKFactor(GameMode mode, BoardSize boardSize) {
        int kFactor = mode == GameMode.FORTIFY ? K_FACTOR_FORT : K_FACTOR;
        switch(boardSize) {
            case SMALL:
                // The integer product is taken before the float division: 40 * 4 / 6f ≈ 26.67, and
                // for FORTIFY 15 * 4 / 6f = 10.
                return kFactor * 4 / 6f;
            case MEDIUM:
                return kFactor * 5 / 6f;
            default:
                return kFactor;
        }
    }

    public static int getScoreDiff(int currElo, int oponentElo, Result outcome, GameMode mode, BoardSize boardSize) {
        // Grows with the rating gap and with the player's own rating. At 500 against 900: (1 +
        // 400/2000) * (1 + 500/4000) = 1.2 * 1.125 = 1.35.
        float dFactor = (1 + (Math.abs(currElo - oponentElo) / 2000f)) * (1 + (currElo / 4000f));
        float res = 0f;
        switch(outcome) {
            case WIN:
                res = 1f;
                break;
            case LOSS:
                res = 0f;
                break;
            case DRAW:
                res = 0.5f;
                break;
        }
        double score = getKFactor(mode, boardSize) * dFactor * (res - Score.getExpectedWinChance(currElo, oponentElo));
        // Continuing 500 against 900, a win on the default board gives 40 * 1.35 * (1 - 0.091) ≈
        // 49. A win worth between 0.05 and 1 is raised to 1 instead of rounding to 0 or 1.
        return outcome == Result.WIN && score < 1.0 && score > 0.05 ? 1 : (int) Math.round(score);
    }

    public static String getLeaderboardId(GameMode mode, Resources res) {
        switch(mode) {
            case STANDART:
                return res.getString(R.string.leaderboard_standart_mode);
            case FORTIFY:
                return res.getString(R.string.leaderboard_fortification_mode);
            case BLIND:
                return res.getString(R.string.leaderboard_blind_mode);
            default:
                return null;
        }
    }

    public static int getPlayersScore(GameMode mode) {
        return playerScore[mode.ordinal()];
    }

    public static int getBestScore(GameMode mode) {
        return bestScore[mode.ordinal()];
    }

    public static void setPlayersScore(GameMode mode, int curentScore) {
        int index = mode.ordinal();
        // Negative results clamp to zero; a new high also raises the best score.
        playerScore[index] = Math.max(curentScore, 0);
        if(playerScore[index] > bestScore[index])
            bestScore[index] = playerScore[index];
    }

    public static int getAIScore(GameMode mode, PlayerType aiType) {
        // Example: with the second PlayerType constant, ordinal 1, the first column is used.
        return COMPUTER[mode.ordinal()][aiType.ordinal() - 1];
    }

    public static String getAccountId() {
        return Score.accountId;
    }

    public static void setAccountId(String accountId) {
        Score.accountId = accountId;
    }

    /**
     * Packs the current and best scores into a byte array.
     * Every value is stored in two bytes as (value / 128, value % 128).
     */
    public static byte[] toByteArray() {
        // Layout: bytes 0-5 hold current scores by mode ordinal, bytes 6-11 the best scores; 300
        // becomes 2 and 44, since 2*128+44 = 300.
        byte[] res = new byte[12];

        for(int i = 0; i < 3; i++) {
            res[i*2] = (byte) (playerScore[i] / 128);
            res[i*2 + 1] = (byte) (playerScore[i] % 128);
        }

        for(int i = 0; i < 3; i++) {
            res[i*2 + 6] = (byte) (bestScore[i] / 128);
            res[i*2 + 6 + 1] = (byte) (bestScore[i] % 128);
        }

        return res;
    }

    public static void loadFromByteArray(byte[] data) {
        // Too-short data zeroes the current scores through reset, which leaves the best scores
        // untouched.
        if(data.length < 6) {
            reset();
            return;
        }

        for(int i = 0; i < 3; i++) {
            playerScore[i] = 128 * data[i*2] + data[i*2 + 1];
        }

        // With exactly six bytes only current scores are replaced and the best scores stay as they
        // are.
        if(data.length > 6) {
            for(int i = 0; i < 3; i++) {
                bestScore[i] = 128*data[i*2 + 6] + data[i*2 + 6 + 1];
            }
        }
    }

    /**
     * Merges by taking the maximum per slot. A higher current score from the other save also
     * raises the best score. The caller must supply at least six bytes.
     */
    public static void loadFromByteArrayIfBetter(byte[] data) {
        for(int i = 0; i < 3; i++) {
            int score = 128 * data[i*2] + data[i*2 + 1];
            if(score > playerScore[i])
                playerScore[i] = score;
            if(score > bestScore[i])
                bestScore[i] = score;
        }

        if(data.length > 6) {
            for(int i = 0; i < 3; i++) {
                int score = 128 * data[i*2 + 6] + data[i*2 + 6 + 1];
                if(score > bestScore[i])
                    bestScore[i] = score;
            }
        }
    }

    public static CharSequence getRewardAsString(GameMode mode, BoardSize boardSize, PlayerType playerType, Result res, Resources resources) {
        int diff = getScoreDiff(getPlayersScore(mode), getAIScore(mode, playerType), res, mode, boardSize);

        // FORTIFY shows only a multiplication sign and the diff; other modes show the localized
        // outcome label followed by the diff, marked up for Html.fromHtml.
        if(mode == GameMode.FORTIFY) {
            return new SpannedString(" \u00D7" + diff);
        } else {
            String msg = "";
            switch (res) {
                case WIN:
                    msg = resources.getString(R.string.win);
                    break;
                case LOSS:
                    msg = resources.getString(R.string.loss);
                    break;
                case DRAW:
                    msg = resources.getString(R.string.draw);
            }

            msg += ": ";
            // One color marks gains, one zero and one losses; positive values also get a leading
            // "+".
            if (diff > 0)
                msg += "<font color=\"#AADA16\">";
            else if (diff == 0)
                msg += "<font color=\"#EAE7DB\">";
            else
                msg += "<font color=\"#DB5327\">";

            msg += (diff > 0 ? "+" : "") + diff;
            msg += "</font>";

            return Html.fromHtml(msg);
        }
    }

    public static void reset() {
        for(int i = 0; i < 3; i++)
            playerScore[i] = 0;
    }

    public static void uploadToLeaderboards(GoogleApiClient apiClient, Resources res) {
        for(GameMode mode : GameMode.values())
            Games.Leaderboards.submitScore(apiClient, Score.getLeaderboardId(mode, res), Score.getPlayersScore(mode));
    }

	/**
	 * Returns null and resolves nothing when the client is missing or disconnected.
	 */
	public static Snapshot processSnapshotConflict(Snapshots.OpenSnapshotResult snapRes, GoogleApiClient apiClient, Resources res) {
		if(apiClient != null && apiClient.isConnected()) {
			Snapshot snapshot = snapRes.getSnapshot();

			// Load the game data from both the snapshot and the conflict
			// snapshot
			try {
				byte[] saveGameData1 = snapshot.getSnapshotContents().readFully(), saveGameData2 = snapRes
						.getConflictingSnapshot().getSnapshotContents().readFully();
				// The first save replaces current state outright; the conflicting one is then
				// merged slot by slot, so the stronger values from both survive.
				if(saveGameData1.length >= 6)
					loadFromByteArray(saveGameData1);
				if(saveGameData2.length >= 6)
					loadFromByteArrayIfBetter(saveGameData2);
			} catch (IOException e) {
				Log.e("braredex", "Error while reading Snapshot.", e);
			}
			// Runs after the merge, even if reading failed, so leaderboards and the written
			// snapshot carry the same in-memory scores.
			uploadToLeaderboards(apiClient, res);

			// Commit data and resolve conflict.
			snapshot.getSnapshotContents().writeBytes(Score.toByteArray());
			Games.Snapshots.resolveConflict(apiClient, snapRes.getConflictId(), snapshot);
			return snapshot;
		}
		return null;
	}
}
