/*
 * Stand-in for Google Play services: a client bound to one account. connect() always succeeds
 * (the sign-in failure path lives in the stand-in BaseGameActivity) and reports onConnected on the
 * main looper, as the real client reports asynchronously.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ConnectionCallbacks callbacks;
        private String accountName;

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
        }

        /** The stand-in serves every API, so the API is not recorded. */
        public Builder addApi(Object api) {
            return this;
        }

        /** The stand-in grants every scope, so the scope is not recorded. */
        public Builder addScope(Object scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, accountName);
        }
    }

    private final ConnectionCallbacks callbacks;
    private String accountName;
    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks, String accountName) {
        this.callbacks = callbacks;
        this.accountName = accountName;
    }

    /** Connects at once and reports onConnected later; a client without an account name takes the local account. */
    public void connect() {
        if (connected) {
            return;
        }
        if (accountName == null || accountName.isEmpty()) {
            accountName = PlayStore.localAccount();
        }
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A disconnect before delivery cancels the report.
            if (connected && callbacks != null) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in only: the account whose data the stand-in calls read and write. */
    public String getAccountName() {
        return accountName;
    }
}
