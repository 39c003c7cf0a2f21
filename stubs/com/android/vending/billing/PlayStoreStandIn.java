/*
 * Guards its product and purchase maps with the instance lock, since IabHelper calls it from
 * worker threads while the tests call it from the main thread.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play store behind IInAppBillingService: a billing service is not rebuilt here.
 * The host fills its product list; it holds no purchase at first. Its purchase screen answers "cancelled"
 * (unpaid) unless a test's own call sets it paid; then the screen answers a purchase, which stays owned
 * until consumed. Its signature is a SHA-256 digest of the purchase data, not an RSA signature: it holds no key.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	final Context mContext;
	final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	boolean mPaid;
	String mScreenSku, mScreenPayload;
	int mOrders;

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String price, String currencyCode,
			String description) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("title", title)
				.put("price", price).put("price_currency_code", currencyCode).put("description", description));
	}

	/** Only a test's own call sets the store paid. */
	public synchronized void setPaid(boolean paid) {
		mPaid = paid;
	}

	static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku).toString());
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!mProducts.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (mOwned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		mScreenSku = sku;
		mScreenPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen.putExtra("sku", sku),
				PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The purchase screen's answer to the last buy intent: "cancelled" unless the store is set paid. */
	public synchronized Instrumentation.ActivityResult answerPurchaseScreen() throws JSONException {
		String sku = mScreenSku;
		mScreenSku = null;
		if (!mPaid || sku == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
		}
		// The purchase JSON holds only the four fields that Purchase reads; Google Play's also
		// carries purchaseTime and purchaseState.
		JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++mOrders)).put("productId", sku)
				.put("developerPayload", mScreenPayload).put("purchaseToken", UUID.randomUUID().toString());
		mOwned.put(sku, purchase);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", digest(purchase.toString())));
	}

	static String digest(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * All owned purchases come back in one bundle, and the continuation token and type are
	 * ignored; unlike Google Play's, the bundle has no INAPP_PURCHASE_ITEM_LIST of product ids.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			data.add(purchase.toString());
			signatures.add(digest(purchase.toString()));
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
