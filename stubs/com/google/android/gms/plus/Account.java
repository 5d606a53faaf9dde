/* Stand-in for Google+ in Play services: the account behind a client. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }
}
