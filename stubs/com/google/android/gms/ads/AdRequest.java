/* Stand-in for the Play services ad library: an ad request; it carries nothing since no ad is fetched. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
