/* Stand-in for Google Drive in Play services: only the app-folder scope, which the stand-in client accepts and ignores. */
package com.google.android.gms.drive;

public final class Drive {
    public static final Object SCOPE_APPFOLDER = "drive.appfolder";

    private Drive() {
    }
}
