/*
 * Stand-in for the OpenIAB billing library: billing that is never available. Setup, inventory
 * queries and purchases all answer with a failed result on the main looper, so nothing is ever
 * reported as paid.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;

public class OpenIabHelper {
    public static final String NAME_GOOGLE = "com.google.play";

    private static final int BILLING_UNAVAILABLE = 3;

    /** Store options. The stand-in talks to no store, so the chosen values are not kept. */
    public static class Options {
        public static class Builder {
            public Builder setStoreSearchStrategy(int strategy) {
                return this;
            }

            public Builder addAvailableStoreNames(String... names) {
                return this;
            }

            public Builder addPreferredStoreName(String... names) {
                return this;
            }

            public Builder addStoreKey(String storeName, String publicKey) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }

        private Options() {
        }
    }

    public OpenIabHelper(Context context, Options options) {
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        post(() -> listener.onIabSetupFinished(unavailable()));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final IabHelper.QueryInventoryFinishedListener listener) {
        post(() -> listener.onQueryInventoryFinished(unavailable(), null));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
        post(() -> listener.onIabPurchaseFinished(unavailable(), null));
    }

    /** No purchase flow ever starts, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
