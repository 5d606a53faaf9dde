/* Stand-in for Google Play games services: one achievement as loaded for the player. */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final int state;
    private final int type;
    private final int currentSteps;

    Achievement(String id, int state, int type, int currentSteps) {
        this.id = id;
        this.state = state;
        this.type = type;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return id;
    }

    /** The stand-in knows no achievement names, so the name is the id. */
    public String getName() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    /** The stand-in knows no step totals, so this is always 0. */
    public int getTotalSteps() {
        return 0;
    }
}
