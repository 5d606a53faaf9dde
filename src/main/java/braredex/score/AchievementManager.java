/*
 * Maps game events to Google Play Games achievements and reports unlocks and increments.
 * loadMetadata starts an asynchronous load, and onResult caches the names and step counts of
 * achievements still locked. Every event goes through unlockAchievement. When the client is
 * connected, it sends the unlock or increment and checks locally whether this completes the
 * achievement. Otherwise it queues the id for resolveUnresolvedAchievements. init sets the client,
 * resources and user, and drops the queue when the user changes. All state is static and shared.
 */
package braredex.score;

import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braredex.game.model.CellPosition;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.gui.R;
import braredex.platformSpecific.SoundPlayer;

public class AchievementManager implements ResultCallback<Achievements.LoadAchievementsResult> {

    /**
     * Ids queued while disconnected; step ids can repeat, one entry per pending increment.
     */
    private static List<String> unresolvedAchievements = new ArrayList<>();
    private static List<String> unresolvedStepAchievements = new ArrayList<>();

    private static Resources resources;
    private static GoogleApiClient apiClient;
    private static String user = "";

    /**
     * Names act as a "not yet announced" set: achievementCompleted removes a name after its sound,
     * so each achievement is announced at most once per load.
     */
    private static Map<String, String> achievementNames = new HashMap<>();
    private static Map<String, AchievementProgress> achievementProgress = new HashMap<>();

    /**
     * Both caches are emptied first, so completions are silent until onResult refills them; a
     * failed load leaves them empty.
     */
    public static void loadMetadata(GoogleApiClient apiClient) {
        achievementNames.clear();
        achievementProgress.clear();
        Games.Achievements.load(apiClient, false).setResultCallback(new AchievementManager());
    }

    @Override
    public void onResult(Achievements.LoadAchievementsResult result) {
        if(result.getStatus().isSuccess()) {
            AchievementBuffer buffer = result.getAchievements();
            for(int i = 0; i < buffer.getCount(); i++) {
                Achievement achiev = buffer.get(i);
                // only achievements that are not unlocked yet are tracked
                if(achiev.getState() != Achievement.STATE_UNLOCKED) {
                    achievementNames.put(achiev.getAchievementId(), achiev.getName());
                    if(achiev.getType() == Achievement.TYPE_INCREMENTAL) {
                        achievementProgress.put(achiev.getAchievementId(), new AchievementProgress(
                                achiev.getCurrentSteps(), achiev.getTotalSteps())
                        );
                    }
                }
            }

            buffer.close();
        }
    }

    private static class AchievementProgress {

        private int steps;
        private int total;

        public AchievementProgress(int curr, int total) {
            this.steps = curr;
            this.total = total;
        }

        /**
         * Returns true only when steps equals total exactly, so the completion fires once even if
         * increments continue past the total.
         */
        public boolean inc() {
            steps++;
            return steps == total;
        }

    }

	private AchievementManager() {}

    public static void init(GoogleApiClient apiClient, Resources resources, String user) {
        AchievementManager.apiClient = apiClient;
        AchievementManager.resources = resources;

        // The queue is kept only when the same user comes back; any other user, including the
        // first non-empty one, starts with an empty queue.
        if(!AchievementManager.user.equals(user)) {
            clearUnresolvedAchievements();
            AchievementManager.user = user;
        }
    }

    private static void unlockAchievement(int resourceId, boolean incremental) {
        // With an empty user nothing is sent or queued, so events before init with a real user are
        // lost.
        if(!user.equals("")) {
            String id = resources.getString(resourceId);
            if(apiClient != null && apiClient.isConnected() && resources != null) {
                if (incremental) {
                    Games.Achievements.increment(apiClient, id, 1);
                    // Ids absent from the progress cache, such as ones not loaded or already
                    // unlocked, still increment on the server but never trigger the local
                    // announcement.
                    if(achievementProgress.containsKey(id)) {
                        if(achievementProgress.get(id).inc())
                            achievementCompleted(id);
                    }
                } else {
                    Games.Achievements.unlock(apiClient, id);
                    achievementCompleted(id);
                }
            } else {
                // The resolved string id is queued, not the resource id, so replay needs no
                // resources.
                if(incremental)
                    unresolvedStepAchievements.add(id);
                else
                    unresolvedAchievements.add(id);
            }
        }
    }

    private static void unlockAchievement(int id) {
        unlockAchievement(id, false);
    }

    /**
     * Replays every queued unlock and one increment per queued step entry using the stored
     * apiClient, without updating local progress or playing sounds, then empties both queues.
     */
    public static void resolveUnresolvedAchievements() {
		for(String id : unresolvedAchievements)
			Games.Achievements.unlock(apiClient, id);
		for(String id : unresolvedStepAchievements)
			Games.Achievements.increment(apiClient, id, 1);
		clearUnresolvedAchievements();
	}

	private static void clearUnresolvedAchievements() {
		unresolvedAchievements.clear();
		unresolvedStepAchievements.clear();
	}

	private static void achievementCompleted(String id) {
		// The name check also makes repeated unlocks of an already announced achievement silent.
		if(achievementNames.containsKey(id)) {
			Log.i("Braredex", "Achievemet unlocked: " + achievementNames.get(id));
			SoundPlayer.playSoundDelayed("achievement", 1250);
			achievementNames.remove(id);
		}
	}

	/**
	 * The thresholds are cumulative: a STANDART score of 1200 unlocks novice, adept and
	 * professional on every call, and only the first call announces them.
	 */
	public static void checkForScoreAchievements() {
        if(Score.getPlayersScore(GameMode.STANDART) >= 100)
            unlockAchievement(R.string.achievement_standart_novice);
        if(Score.getPlayersScore(GameMode.STANDART) >= 500)
            unlockAchievement(R.string.achievement_standart_adept);
        if(Score.getPlayersScore(GameMode.STANDART) >= 1000)
            unlockAchievement(R.string.achievement_standart_professional);
        if(Score.getPlayersScore(GameMode.STANDART) >= 2000)
            unlockAchievement(R.string.achievement_standard_master);

        if(Score.getPlayersScore(GameMode.FORTIFY) >= 100)
            unlockAchievement(R.string.achievement_fortification_novice);
        if(Score.getPlayersScore(GameMode.FORTIFY) >= 500)
            unlockAchievement(R.string.achievement_fortification_adept);
        if(Score.getPlayersScore(GameMode.FORTIFY) >= 1000)
            unlockAchievement(R.string.achievement_fortification_professional);
        if(Score.getPlayersScore(GameMode.FORTIFY) >= 2000)
            unlockAchievement(R.string.achievement_fortification_master);

        if(Score.getPlayersScore(GameMode.BLIND) >= 100)
            unlockAchievement(R.string.achievement_blind_novice);
        if(Score.getPlayersScore(GameMode.BLIND) >= 500)
            unlockAchievement(R.string.achievement_blind_adept);
        if(Score.getPlayersScore(GameMode.BLIND) >= 1000)
            unlockAchievement(R.string.achievement_blind_professional);
        if(Score.getPlayersScore(GameMode.BLIND) >= 2000)
            unlockAchievement(R.string.achievement_blind_master);
	}

	public static void playedWithBuddy() {
		unlockAchievement(R.string.achievement_play_with_a_buddy);
		unlockAchievement(R.string.achievement_lot_of_buddies, true);
	}

	public static void checkForEndGameAchievements(PlayerType computer, Score.Result outcome, boolean isSuddenDeath, int computerScore) {
		// A draw counts only against the very hard computer; the rest of the method rewards wins.
		if(outcome == Score.Result.DRAW && computer == PlayerType.COMPUTER_VERY_HARD)
			unlockAchievement(R.string.achievement_challenge_accepted);
		if(outcome == Score.Result.WIN) {
			unlockAchievement(R.string.achievement_my_first_victory);
			unlockAchievement(R.string.achievement_rising_star, true);
            unlockAchievement(R.string.achievement_champion, true);
			if (computerScore == 0)
				unlockAchievement(R.string.achievement_flawless);
			if (computer == PlayerType.COMPUTER_NORMAL)
				unlockAchievement(R.string.achievement_serious_player);
			if (computer == PlayerType.COMPUTER_HARD)
				unlockAchievement(R.string.achievement_hardcore_player);
			if (computer == PlayerType.COMPUTER_VERY_HARD)
				unlockAchievement(R.string.achievement_challenge_mastered_);
			if (isSuddenDeath) {
				unlockAchievement(R.string.achievement_sudden_death);
				// Any other computer type matches no case and adds nothing beyond the plain sudden
				// death unlock.
				switch(computer) {
					case COMPUTER_NORMAL:
					case COMPUTER_HARD:
					case COMPUTER_VERY_HARD:
						unlockAchievement(R.string.achievement_tough_sudden_death);
						break;
				}
			}
		}
	}

	public static void checkForSpecialSuddenDeathAchievements(int quartsCount) {
		// Also cumulative: 6 quarts unlock both the 5 and the 6 achievement.
		if(quartsCount >= 5)
			unlockAchievement(R.string.achievement_more_than_necessary);
		if(quartsCount >= 6)
			unlockAchievement(R.string.achievement_overkill);
		if(quartsCount >= 7)
			unlockAchievement(R.string.achievement_megalomaniac);
	}

    public static void checkForShapeAchievements(List<CellPosition> shape) {
        checkForTriangle(shape);
        checkForSwords(shape);
    }

    /**
     * The shape is read as segments stored in consecutive pairs (i, i+1), so its size must be
     * even. The method looks for three segments forming a closed triangle and unlocks at most once
     * per call.
     */
    private static void checkForTriangle(List<CellPosition> shape) {
        for(int i = 0; i < shape.size(); i+=2) {
            CellPosition a1 = shape.get(i), a2 = shape.get(i+1);
            for(int j = 0; j < shape.size(); j++) {
                if(j == i || j == i + 1)
                    continue;
                CellPosition b1 = shape.get(j);
                // A second segment starts at a1; b2 is its other end, taken from the partner index
                // in its pair.
                if(a1.equals(b1)) {
                    CellPosition b2 = shape.get(j % 2 == 0 ? j + 1 : j - 1);
                    for(int k = 0; k < shape.size(); k+=2) {
                        if(k == i || k == j/2)
                            continue;
                        CellPosition c1 = shape.get(k),
                                c2 = shape.get(k+1);
                        // Worked case: segments (P,Q), (P,R), (Q,R). With i=0 and j=2, b2=R, and
                        // k=4 joins Q and R, so the triangle is found.
                        if((c1.equals(a2) && c2.equals(b2)) || (c1.equals(b2) && c2.equals(a2))) {
                            unlockAchievement(R.string.achievement_triangle);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for two diagonal segments that cross near their start. Each diagonal segment adds the
     * two cells one and two steps from a1 toward a2. If a later segment's cells hit a stored one,
     * it unlocks.
     */
    private static void checkForSwords(List<CellPosition> shape) {
        List<CellPosition> inBetweens = new ArrayList<>();
        for(int i = 0; i < shape.size(); i+=2) {
            CellPosition a1 = shape.get(i), a2 = shape.get(i+1);
            int dX = (int) Math.signum(a2.col - a1.col);
            int dY = (int) Math.signum(a2.row - a1.row);
            // Horizontal and vertical segments have a zero step on one axis and are skipped.
            if(dX == 0 || dY == 0)
                continue;
            CellPosition in1 = new CellPosition(a1.row + dY, a1.col + dX);
            CellPosition in2 = new CellPosition(a1.row + 2*dY, a1.col + 2*dX);
            // Example: (row 0, col 0)->(3,3) stores (1,1) and (2,2). Then (row 0, col 2)->(2,0)
            // steps dX=-1, dY=1 and gets (1,1), a match.
            for(CellPosition p : inBetweens) {
                if(p.equals(in1) || p.equals(in2)) {
                    unlockAchievement(R.string.achievement_two_swords);
                    return;
                }
            }
            inBetweens.add(in1);
            inBetweens.add(in2);
        }
    }

	public static void unlockSnake() {
		unlockAchievement(R.string.achievement_snake);
	}

}
