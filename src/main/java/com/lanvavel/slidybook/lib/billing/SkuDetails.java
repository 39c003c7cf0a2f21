/*
 * Parses one entry of the store's details list; optString turns each missing key into an empty
 * string, so a missing key never throws.
 */
package com.lanvavel.slidybook.lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the store's JSON. */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	String mPriceCurrencyCode;
	String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// mSku becomes the Inventory key in IabHelper.querySkuDetails.
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mDescription = o.optString("description");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getDescription() {
		return mDescription;
	}
}
