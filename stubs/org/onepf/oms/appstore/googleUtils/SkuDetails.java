/* Stand-in for the OpenIAB billing library: a product's store details. The stand-in never creates one. */
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
