/*
 * Stand-in for the games sample helper library: an activity that signs in to the stand-in Play
 * games services with the local account (system property "braredex.account"). Sign-in succeeds
 * unless the system property "braredex.signin" is "fail". Results are reported on the main looper.
 */
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends FragmentActivity {
    private final GameHelper gameHelper = new GameHelper();
    private GoogleApiClient apiClient;

    /** The stand-in serves every client type, so the requested clients are not used. */
    protected BaseGameActivity(int requestedClients) {
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle connectionHint) {
                // Stay signed in when the activity starts again, until signOut().
                gameHelper.connectOnStart = true;
                onSignInSucceeded();
            }

            public void onConnectionSuspended(int cause) {
            }
        };
        // The stand-in client never fails to connect; a failed sign-in is decided in signIn().
        apiClient = new GoogleApiClient.Builder(this, callbacks, null)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (gameHelper.connectOnStart) {
            signIn();
        } else {
            post(this::onSignInFailed);
        }
    }

    public GameHelper getGameHelper() {
        return gameHelper;
    }

    public void beginUserInitiatedSignIn() {
        signIn();
    }

    public void signOut() {
        gameHelper.connectOnStart = false;
        apiClient.disconnect();
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    private void signIn() {
        if ("fail".equals(System.getProperty("braredex.signin"))) {
            post(this::onSignInFailed);
        } else if (apiClient.isConnected()) {
            post(this::onSignInSucceeded);
        } else {
            apiClient.connect();
        }
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
