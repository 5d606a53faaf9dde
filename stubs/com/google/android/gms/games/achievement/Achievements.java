/*
 * Stand-in for Google Play games services: achievements, kept in the stand-in store. A load lists
 * only what the store holds for the account: unlocked ids as STATE_UNLOCKED and incremented ids
 * as TYPE_INCREMENTAL with their current steps (total steps unknown, reported as 0).
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayStore;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "braredex.stub.SHOW_ACHIEVEMENTS";

    public interface LoadAchievementsResult {
        Status getStatus();

        AchievementBuffer getAchievements();
    }

    public void unlock(GoogleApiClient client, String id) {
        PlayStore.unlock(client.getAccountName(), id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        PlayStore.increment(client.getAccountName(), id, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    /**
     * forceReload is ignored and the status is always success, whereas Play services can fail or
     * answer from its cache.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        Set<String> unlocked = PlayStore.unlockedIds(client.getAccountName());
        Map<String, Integer> steps = PlayStore.stepCounts(client.getAccountName());
        Set<String> ids = new TreeSet<>(unlocked);
        ids.addAll(steps.keySet());
        List<Achievement> list = new ArrayList<>();
        for (String id : ids) {
            int state = unlocked.contains(id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
            Integer current = steps.get(id);
            int type = current == null ? Achievement.TYPE_STANDARD : Achievement.TYPE_INCREMENTAL;
            list.add(new Achievement(id, state, type, current == null ? 0 : current));
        }
        final AchievementBuffer buffer = new AchievementBuffer(list);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }
}
