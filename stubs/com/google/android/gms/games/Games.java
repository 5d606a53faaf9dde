/* Stand-in for Google Play games services: the entry points of the games API. */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    /**
     * These are plain strings here, while Play services uses typed API and scope objects.
     */
    public static final Object API = "games";
    public static final Object SCOPE_GAMES = "games.scope";

    public static final Players Players = new Players();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();

    private Games() {
    }
}
