/* Stand-in for the OpenIAB billing library: a completed purchase. The stand-in never creates one. */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
