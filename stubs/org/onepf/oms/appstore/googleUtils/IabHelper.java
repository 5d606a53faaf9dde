/* Stand-in for the OpenIAB billing library: the listener interfaces of billing calls. */
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private IabHelper() {
    }
}
