/* Stand-in for Google Play games services: the bytes of an opened snapshot. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    /** Replaces the whole contents. */
    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
