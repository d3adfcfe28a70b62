// Stand-in for Google Play Billing: the billing service is not rebuilt here; it always answers that nothing is bought.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
