/*
 * Connects to the billing service, then serves inventory queries, purchases and consumption
 * through the bound IInAppBillingService kept in mService. The query, purchase and consume calls
 * use mService directly, so startSetup must have connected first. queryInventoryAsync and
 * consumeAsync each start a new thread for the remote calls and post their listener to mHandler,
 * so it runs on the main thread. A purchase spans two calls: launchPurchaseFlow keeps the request
 * code and listener, and the activity must pass its onActivityResult arguments to
 * handleActivityResult, which answers that listener. dispose unbinds and clears the shared state.
 */
package com.lanvavel.slidybook.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, inventory
 * query, purchase flow and consumption of in-app products. The queries and the
 * consumption run off the main thread; their listeners are called on the main thread.
 * The public key is not checked here: the store's signature travels to the shop's server.
 */
public class IabHelper {
	/**
	 * Store codes and the helper's own negative codes share one int; IabResult.isSuccess counts
	 * only 0 as success, so every helper code reads as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper: runnables posted from the worker threads in queryInventoryAsync
	 * and consumeAsync run the listeners on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; there is one slot, so starting a
	 * second purchase before the first answers replaces the first's request code and listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect the other calls find mService null until Android reconnects
				// and onServiceConnected runs again, which calls the setup listener once more.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, in-app billing support: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Service intents must be explicit on current Android, so the package is set; bindService
		// throws for an implicit one.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails no connection is kept, so dispose skips unbindService, and the
		// listener is answered at once on the caller's thread with code 3.
		if (mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			mServiceConn = connection;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				int response;
				try {
					// Purchases are read first; the details query runs only when that succeeded
					// and details were asked for, and then moreSkus must not be null, since
					// querySkuDetails copies it into an ArrayList.
					response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// The last code reached decides the result: e.g. purchases answering 0 and details
				// answering 3 give code 3 with "Error refreshing inventory.", yet the purchases
				// already read stay in the inventory.
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				final Inventory inventory = inv;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Purchase data and signatures are paired by index; purchases are keyed by sku, so a
			// later entry with the same sku replaces an earlier one.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		return response;
	}

	int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails sku = new SkuDetails(json);
				inv.mSkuMap.put(sku.mSku, sku);
			}
		}
		return response;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, so handleActivityResult can match the answer
				// whenever onActivityResult delivers it.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// On any failure the listener is called at once with no purchase, and the stored request
		// code and listener keep their old values.
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False lets the activity handle results of other requests itself; a match needs both the
		// request code and a pending listener.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// No data gives -1002; data lacking RESPONSE_CODE counts as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		logDebug("Purchase screen answered " + resultCode + ", response " + response);
		IabResult result;
		Purchase purchase = null;
		// Both the screen and the code must report success. E.g. a cancelled screen answering
		// RESULT_CANCELED with code 1 becomes -1005, not 1, while RESULT_OK with code 7 falls to
		// the last branch and keeps 7.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(response, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(response, "Problem purchasing item.");
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// The store identifies the purchase by its token alone, as read from the
					// purchase JSON; an empty token is sent as it is.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
