/*
 * Stand-in for Google Play games services: saved games, kept in the stand-in store per account.
 * An open hands out a copy of the stored bytes; commits and conflict resolutions store them back.
 * The stand-in never reports a conflict.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayStore;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

public class Snapshots {
    public interface OpenSnapshotResult {
        Status getStatus();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
            boolean createIfMissing) {
        byte[] data = PlayStore.snapshot(client.getAccountName(), name);
        final Snapshot snapshot;
        final Status status;
        if (data != null) {
            snapshot = new Snapshot(name, data);
            status = new Status(GamesStatusCodes.STATUS_OK);
        } else if (createIfMissing) {
            snapshot = new Snapshot(name, new byte[0]);
            status = new Status(GamesStatusCodes.STATUS_OK);
        } else {
            snapshot = null;
            status = new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
        }
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            public Status getStatus() {
                return status;
            }

            public Snapshot getSnapshot() {
                return snapshot;
            }

            public Snapshot getConflictingSnapshot() {
                return null;
            }

            public String getConflictId() {
                return null;
            }
        });
    }

    public void commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        store(client, snapshot);
    }

    /** Closes a snapshot without writing it: the stored copy stays as it was. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    public void resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        store(client, snapshot);
    }

    private static void store(GoogleApiClient client, Snapshot snapshot) {
        PlayStore.putSnapshot(client.getAccountName(), snapshot.name, snapshot.getSnapshotContents().data);
    }
}
