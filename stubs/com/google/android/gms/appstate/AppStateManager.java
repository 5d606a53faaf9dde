/*
 * Stand-in for Google Play app state: cloud save slots by key, read from the stand-in store.
 * A load finds the stored data for the key (null when none) and never reports a conflict.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayStore;

public final class AppStateManager {
    public interface StateResult {
        StateLoadedResult getLoadedResult();

        StateConflictResult getConflictResult();
    }

    public interface StateLoadedResult {
        byte[] getLocalData();
    }

    public interface StateConflictResult {
        byte[] getLocalData();

        byte[] getServerData();
    }

    private static final class Loaded implements StateResult, StateLoadedResult {
        private final byte[] data;

        Loaded(byte[] data) {
            this.data = data;
        }

        public StateLoadedResult getLoadedResult() {
            return this;
        }

        public StateConflictResult getConflictResult() {
            return null;
        }

        public byte[] getLocalData() {
            return data;
        }
    }

    private AppStateManager() {
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        return new PendingResult<StateResult>(new Loaded(PlayStore.appState(client.getAccountName(), stateKey)));
    }
}
