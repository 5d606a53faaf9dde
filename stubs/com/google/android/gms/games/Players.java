/* Stand-in for Google Play games services: player lookup. The display name is the account name before '@'. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        String account = client.getAccountName();
        int at = account.indexOf('@');
        return new Player(at < 0 ? account : account.substring(0, at));
    }
}
