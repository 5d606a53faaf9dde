/* Stand-in for the games sample helper library: holds the connect-on-start setting of a BaseGameActivity. */
package com.google.example.games.basegameutils;

public class GameHelper {
    boolean connectOnStart = true;

    GameHelper() {
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }
}
