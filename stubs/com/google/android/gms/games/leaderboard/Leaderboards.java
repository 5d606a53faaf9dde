/*
 * Stand-in for Google Play games services: leaderboards. Scores go to the stand-in store (the
 * best one is kept); the leaderboard screens are plain intents that no app here handles.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayStore;

public class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARDS = "braredex.stub.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        PlayStore.submitScore(client.getAccountName(), leaderboardId, score);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }
}
