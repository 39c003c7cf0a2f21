/*
 * Parses one purchase JSON and keeps the raw text and signature beside the parsed fields, so the
 * exact signed string can be passed on.
 */
package com.lanvavel.slidybook.lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the store's JSON, with the store's signature of that JSON. */
public class Purchase {
	String mOrderId;
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// optString gives an empty string for a missing key, so an absent purchaseToken leaves
		// mToken empty instead of failing here.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
