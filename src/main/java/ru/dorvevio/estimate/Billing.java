/*
 * Sells one in-app product that activates the program. onCreate connects a BillingClient, and when
 * setup reports OK, queryProduct fetches the product details asynchronously into productDetails.
 * The buy button needs those details before it can launch the purchase flow. The result comes back
 * to this activity as the client's purchase listener. The first purchased item stores its order ID
 * under "orgid" in the "options" preferences and in ComMod, then closes the screen, and onDestroy
 * ends the connection.
 */
package ru.dorvevio.estimate;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

// Активация программы: покупка через Google Play Billing
public class Billing extends AppCompatActivity implements PurchasesUpdatedListener {

	// ID товара активации в Google Play
	private final static String PRODUCT_ID = "activ_prog";

	private BillingClient billingClient;
	/**
	 * Stays null until the product query succeeds with a non-empty list; butOnClick checks it
	 * before starting a purchase.
	 */
	private ProductDetails productDetails;

	private final ComMod comMod = new ComMod();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing);

		TextView textBilling = findViewById(R.id.textBilling);
		// The message is formatted with ComMod.demoDayCount as its argument.
		textBilling.setText(getString(R.string.stBill01, ComMod.demoDayCount));

		// The activity itself is registered as the PurchasesUpdatedListener, so every purchase
		// result arrives in onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// On any other setup code the product is never queried, so productDetails stays
				// null and the buy button keeps showing the no-payment message.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					queryProduct();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	// Запрашиваем товар активации, без него кнопка покупки сообщает, что оплаты нет
	private void queryProduct() {
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(PRODUCT_ID)
						.setProductType(BillingClient.ProductType.INAPP)
						.build()))
				.build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
					// Only the first returned item is kept; the query asks for the single
					// PRODUCT_ID.
					productDetails = list.get(0);
				}
			}
		});
	}

	public void butOnClick(View view) {
		// Details have not arrived yet (or never will): the user gets the no-payment toast instead
		// of a purchase flow.
		if (productDetails == null) {
			Toast.makeText(this, getString(R.string.stBill03), Toast.LENGTH_LONG).show();
			return;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(productDetails)
						.build()))
				.build();
		billingClient.launchBillingFlow(this, params);
	}

	// Итог покупки: номер заказа оплаченной покупки становится ID организации, главное окно
	// по нему убирает кнопку активации и рекламу
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			// Only a purchase in PURCHASED state counts, so pending ones fall through to the
			// no-payment toast. The first such purchase saves its order ID, shows the success
			// toast and ends both the loop and the activity, so later entries in the list are not
			// read.
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					SharedPreferences sp = getSharedPreferences("options",MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("orgid", purchase.getOrderId());
					editor.apply();
					comMod.setOrgID(purchase.getOrderId());
					Toast.makeText(this, getString(R.string.stBill04), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		}
		// Оплаты нет: ничего не меняем
		Toast.makeText(this, getString(R.string.stBill03), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Releases the connection opened in onCreate before the activity goes away.
		billingClient.endConnection();
		super.onDestroy();
	}
}
