// Stand-in for Google Play Billing: the billing service is not rebuilt here; it always answers that nothing is bought.
package com.android.billingclient.api;

public final class ProductDetails {

    ProductDetails() {
    }
}
