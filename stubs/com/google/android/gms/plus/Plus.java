/* Stand-in for Google+ in Play services: the entry point to the account API. */
package com.google.android.gms.plus;

public final class Plus {
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
