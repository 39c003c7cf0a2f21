/*
 * Unity activity whose static entry points let game scripts schedule notification timers and make
 * in-app purchases; results go back to the "StoreManager" object through
 * UnityPlayer.UnitySendMessage. onCreate puts the instance in a static field that every static
 * method depends on. setSkuList must run before setSignature or purchase, because both start an
 * IabHelper setup that queries the inventory for skuList. In a purchase, the inventory listener
 * caches SKU details and launches the buy flow, the purchase listener posts the order through
 * postData, and a "success" reply leads to consumption and a success callback.
 */
package com.lanvavel.slidybook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanvavel.slidybook.lib.billing.IabHelper;
import com.lanvavel.slidybook.lib.billing.IabResult;
import com.lanvavel.slidybook.lib.billing.Inventory;
import com.lanvavel.slidybook.lib.billing.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBridge extends UnityPlayerActivity {

	/**
	 * onResume and onPause set it, and GcmIntentService reads it to show notifications only while
	 * the activity is not in the foreground.
	 */
	static boolean mIsInForegroundMode;
	/**
	 * The last created instance; the static entry points use it as their Context and to reach
	 * mHelper.
	 */
	static AndroidBridge activity;
	/**
	 * Each setSignature or purchase call replaces it with a new instance; onDestroy disposes it
	 * and sets it to null, which the listeners check before doing anything.
	 */
	IabHelper mHelper;
	static String signature;
	static Integer code;
	/**
	 * The thread started in postData writes it, and the UI thread reads it afterwards.
	 */
	public HttpResponse response;
	/**
	 * userId, lang and siteId are copied from the purchase arguments; postData sends userId and
	 * siteId, and lang goes out as the "country" field.
	 */
	static String userId;
	static String lang;
	static String siteId;
	/**
	 * The SKU that the pending buy flow purchases; mPurchaseFinishedListener compares the returned
	 * SKU against it.
	 */
	static String skuToPurchase;

	static final int RC_REQUEST = 10001;
	
	/**
	 * Product ids from setSkuList, in the order given; both inventory listeners iterate over it.
	 */
	static ArrayList<String> skuList;
	/**
	 * Maps each SKU id to a details map with the keys "title", "price", "id", "devise" and
	 * "description"; only mGotInventoryListener fills it, and getPrice and the purchase listener
	 * read it.
	 */
	static Map<String,Map<String,String>> allSkues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Unity", "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		activity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsInForegroundMode = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsInForegroundMode = true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// mHelper must already exist when a result arrives; results the helper does not recognise
		// go to the default activity handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		else {
			System.out.println("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Passes the static activity as the Context; time is a delay in milliseconds as a decimal
	 * string, and id must parse as an int.
	 */
	public static void sendTimerNotification(String id,String message, String time) {
		
		System.out.println("Avec comme message ms " + activity + " " + id + " " + message + " " + time);
		
        AlarmReceiver.scheduleAlarms(activity,id,message, time);
    }

	/**
	 * Rebuilds a PendingIntent with the same target class and request code (the parsed id) and
	 * cancels its alarm; Intent matching ignores extras, so the message does not have to match.
	 * The slot's entries in "pastryPref" are not changed here.
	 */
	public static void cancelNotification(String id,String message) {
		System.out.println("CAAANCEL " + id + " " + message);
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent  = new Intent(activity, GcmIntentService.class);
		myIntent.putExtra("message",message);
		myIntent.putExtra("id",id);
		PendingIntent alarmIntent = PendingIntent.getService(activity, Integer.parseInt(id),  myIntent,0);
	    mgr.cancel(alarmIntent);
    }

	public static int setSkuList(String productTagsString) {

		// The regex escape makes the split happen on a literal "|": "a|b|c" gives three tags and
		// returns 3. split drops trailing empty strings, so "a|b|" returns 2, and an empty input
		// gives one empty tag.
		String[] productTags = productTagsString.split("\\|");

		// Each call builds a new list, so tags from earlier calls are not kept.
		skuList = new ArrayList<String>();

		for (String tag : productTags) {

			skuList.add(tag);
		}

		return skuList.size();

	}

	/**
	 * Stores the billing public key and starts an inventory query right away, so skuList has to be
	 * set before this is called.
	 */
	public static void setSignature(String sign) {
		
		signature = sign;
		
		getInfoPurchase();
	}

	/**
	 * Creates a new IabHelper with the stored key. On a successful setup it queries details for
	 * skuList, and mGotInventoryInfoListener sends each product to Unity; a failed setup is only
	 * logged.
	 */
	public static void getInfoPurchase() {

		String base64EncodedPublicKey = signature;

		activity.mHelper = new IabHelper(activity, base64EncodedPublicKey);

		Log.d("Unity", "mHelper CREATED");

		activity.mHelper.enableDebugLogging(true);

		activity.mHelper
				.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							System.out
									.println("Problem setting up in-app billing: "
											+ result);
							return;
						}

						// Connexion réussie à IABUtil

						if (activity.mHelper != null) {
							// Interroge la liste des articles et normalement
							// met à jour la liste des articles possédées
							activity.mHelper.queryInventoryAsync(true, skuList,
									activity.mGotInventoryInfoListener);
						}
					}
				});

		return;
	}

	/**
	 * Joins the price string and the currency code, for example "1.99" and "USD" give "1.99USD".
	 * allSkues is filled only on the purchase path, not by getInfoPurchase, and productTag must be
	 * one of its keys.
	 */
	public static String getPrice(String productTag) {

		if (allSkues == null)
			Log.d("Unity", "SKU null !");
		return allSkues.get(productTag).get("price")
				+ allSkues.get(productTag).get("devise");
	}

	/**
	 * Saves the buyer fields for postData, then sets up a new IabHelper and queries the inventory
	 * with mGotInventoryListener, which launches the buy flow once the query returns.
	 */
	public static void purchase(String skuProduitInput, String userIdInput, String siteIdInput, String langInput) {
		userId = userIdInput;
		siteId = siteIdInput;
		lang = langInput;
		skuToPurchase = skuProduitInput;
		System.out.println("Purchase resurrection from Android "+skuToPurchase);

		String base64EncodedPublicKey = signature;

		activity.mHelper = new IabHelper(activity, base64EncodedPublicKey);
		activity.mHelper.enableDebugLogging(true);

		activity.mHelper
				.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							System.out
									.println("Problem setting up in-app billing: "
											+ result);
							return;
						}

						// Connexion réussie à IABUtil
						
						if (activity.mHelper != null) {
							// Interroge la liste des articles

							activity.mHelper.queryInventoryAsync(true,
									skuList, activity.mGotInventoryListener);

						}

					}
				});

		return;
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we
	// own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the inventory query that purchase starts, and both caches the product details
		// and triggers the actual buy.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d("Unity", "Query inventory finished !!!!!!!!!!!!");

			if (mHelper == null) {
				Log.d("Unity", "mHelper null");
				return;
			} else if (result.isFailure()) {
				Log.d("Unity", "Failed to query inventory: " + result);
				return;
			}

			Log.d("Unity", "Query inventory was successful. " + inventory);

			// Remplissage de la liste des détails des articles
			allSkues = new HashMap<String, Map<String, String>>();
			// Every tag in skuList needs SKU details in the returned inventory, and the map is
			// rebuilt on each query, so getPrice sees only the latest results.
			for (String tag : skuList) {

				String title = inventory.getSkuDetails(tag).getTitle();
				String price = inventory.getSkuDetails(tag).getPrice();
				String devise = inventory.getSkuDetails(tag)
						.getPriceCurrencyCode();
				String desc = inventory.getSkuDetails(tag).getDescription();

				Map<String, String> details = new HashMap<String, String>();
				details.put("title", title);
				details.put("price", price);
				details.put("id", tag);
				details.put("devise", devise);
				details.put("description", desc);
				allSkues.put(tag, details);

				// An already owned purchase is reported to the server first
				Purchase gasPurchase = inventory.getPurchase(tag);
				// A purchase this SKU already owns is sent to the server before the new flow
				// starts. The price is normalised by turning commas into dots and dropping
				// everything except digits and dots, so "1,99 €" becomes "1.99".
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					contactLanvavel(
							inventory.getPurchase(tag),
							details.get("id").toString(),
							details.get("price").toString()
									.replace(",", ".")
									.replaceAll("[^\\d.]", ""),
							details.get("title").toString(),
							details.get("devise").toString());
				}

			}

			String payload = "";

			// Starts the buy flow for skuToPurchase with an empty payload once every owned
			// purchase has been reported; the outcome arrives at mPurchaseFinishedListener.
			activity.mHelper.launchPurchaseFlow(activity, skuToPurchase,
					RC_REQUEST, mPurchaseFinishedListener, payload);

		}
	};

	// Listener that's called when we finish querying the items and subscriptions
	// we
	// own
	IabHelper.QueryInventoryFinishedListener mGotInventoryInfoListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the query from getInfoPurchase; it reports products to Unity but leaves
		// allSkues untouched.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d("Unity", "WTF :" + (mHelper == null));

			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d("Unity", "Failed to query inventory: " + result);
				return;
			}

			Log.d("Unity", "Query inventory was successful. " + inventory);

			for (String tag : skuList) {

				// Each message has the form title|0|price|sku, for example
				// "Gems|0|1.99|gems_pack".
				String res = inventory.getSkuDetails(tag).getTitle() + "|0|"
						+ inventory.getSkuDetails(tag).getPrice() + "|" + tag;

				UnityPlayer.UnitySendMessage("StoreManager",
						"CallbackReceiveProductInfo", res);

				Purchase gasPurchase = inventory.getPurchase(tag);
				// Owned purchases found on this path are consumed directly, without the server
				// post that the purchase path makes.
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					System.out.println("We have gas. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(tag),
							mConsumeFinishedListener);
				}

			}
		}
	};

	/** Accepts every purchase; the developer payload is read but not checked. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			System.out.println("Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (activity.mHelper == null)
				return;

			// Billing failures send code "0". postData sends "1" when the reply is missing or
			// unreadable and "2" when the result is not "success", and a failed consumption also
			// sends "0".
			if (result.isFailure()) {
				System.out.println("Error purchasing: " + result);
				UnityPlayer.UnitySendMessage("StoreManager",
						"FailCallbackAndroid", "0");
				return;
			} else if (!activity.verifyDeveloperPayload(purchase)) {
				System.out
						.println("Error purchasing. Authenticity verification failed.");
				UnityPlayer.UnitySendMessage("StoreManager",
						"FailCallbackAndroid", "0");
				return;
			}

			System.out.println("Purchase successful.");

			// Only a purchase of the pending SKU is reported; a purchase of any other SKU produces
			// no Unity callback.
			if (purchase.getSku().equals(skuToPurchase)) {
				System.out.println("Purchase is gas. Starting gas consumption.");
				
				System.out.println("AAAAAAAAA " + allSkues.get(skuToPurchase).get("id").toString() + ", " + allSkues.get(skuToPurchase).get("price").toString().replace(",", ".").replaceAll("[^\\d.]", "") + ", " + allSkues.get(skuToPurchase).get("title").toString());
				
				// allSkues has an entry for skuToPurchase only if that SKU was in skuList when the
				// inventory was queried.
				activity.contactLanvavel(
						purchase,
						allSkues.get(skuToPurchase).get("id").toString(),
						allSkues
								.get(skuToPurchase)
								.get("price")
								.toString()
								.replace(",", ".")
								.replaceAll("[^\\d.]", ""),
						allSkues.get(skuToPurchase).get("title")
								.toString(),
						allSkues.get(skuToPurchase).get("devise")
								.toString());

	

			}
		}
	};

	/**
	 * Maps the purchase onto the post fields: the order id becomes txn_id, the stored language
	 * becomes country, and the original JSON and its signature are forwarded unchanged.
	 */
	private void contactLanvavel(Purchase info, String sku, String amount, String title, String devise){

		postData(info, info.getOrderId(), amount, sku,lang,devise,info.getOriginalJson(),info.getSignature());
		
	}
	
	/**
	 * Sends the form on a background thread, checks the response on the UI thread, reads the body
	 * on a second background thread, and parses the JSON back on the UI thread. Only a "result" of
	 * "success" consumes the purchase.
	 */
	public void postData(final Purchase info, final String txn_id, final String amount, final String number, final String country, final String monnaie, final String signedData, final String signature) {

        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint comes from the shop.ackUrl system property and falls back to a built-in
        // default when the property is not set.
        final HttpPost httppost = new HttpPost(System.getProperty("shop.ackUrl", "http://www.shop.example/api/payment/googleplay/ack.php"));
        
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {

          }
        }, 100);

        Thread networkThread = new Thread (new Runnable() {
			
			@Override
			public void run() {

		        // Nine fields are added; the initial capacity of 2 only sizes the list, which
		        // grows as needed.
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("userId", AndroidBridge.userId));
		        nameValuePairs.add(new BasicNameValuePair("siteId", AndroidBridge.siteId));
		        nameValuePairs.add(new BasicNameValuePair("txn_id", txn_id));
		        nameValuePairs.add(new BasicNameValuePair("amount", amount));
		        nameValuePairs.add(new BasicNameValuePair("number", number));
		        nameValuePairs.add(new BasicNameValuePair("country", country));
		        nameValuePairs.add(new BasicNameValuePair("monnaie", monnaie));
		        nameValuePairs.add(new BasicNameValuePair("signedData", signedData));
		        nameValuePairs.add(new BasicNameValuePair("signature", signature));
		        System.out.println("userId = " + AndroidBridge.userId + "; siteId =" + AndroidBridge.siteId + "; txn_id = " + txn_id + "; amount = " + amount + "; number = " + number + "; country = " + country + "; monnaie = " + monnaie + "; signedData = " + signedData + "; signature = " + signature);
			
			        // Execute HTTP Post Request
			        try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// If an exception is thrown, it is printed and response keeps its earlier value;
				// the check below reports a null response as failure "1".
				response = httpclient.execute(httppost);

			        } catch (UnsupportedEncodingException e1) {
			        	e1.printStackTrace();
			        } catch (ClientProtocolException e) {
			        	e.printStackTrace();
			        } catch (IOException e) {
			        	e.printStackTrace();
			        }
			        
			        // Response handling moves to the UI thread, where the Unity callbacks and the
			        // helper's consume call are made.
			        runOnUiThread(new Runnable() {
			            @Override
			            public void run() {

							if (response == null) {
								UnityPlayer.UnitySendMessage("StoreManager", "FailCallbackAndroid", "1");
								
								return;
							}
							
					        HttpEntity entity = response.getEntity();
					        
			                if (entity != null) {
			                		
			                		// Wait for server response
 
			            				Thread networkThread = new Thread (new Runnable() {
			            					
			            					public void run() {
			            						    
			                			        InputStream instream = null;
												try {
													instream = entity.getContent();
												} catch (IllegalStateException e1) {
													e1.printStackTrace();
												} catch (IOException e1) {
													e1.printStackTrace();
												}
												
			                            		// resultString is an instance field that hands the
			                            		// body to the UI runnable below.
			                            		resultString= convertStreamToString(instream);

											    try {
													instream.close();
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											    
											    runOnUiThread(new Runnable() {
										            @Override
										            public void run() {				
                                                        
                                                        try {
															System.out.println("REQUEST2: " +resultString);

                                                            // The reply must be a JSON object with a string
                                                            // "result"; a parse error or a missing key sends
                                                            // failure code "1".
                                                            JSONObject jsonObjRecv = new JSONObject(resultString);

                                                            //Raw DEBUG output of received JSON object:
                                                            Log.i("BANK BUG", "<JSONObject>\n" + jsonObjRecv.toString() + "\n</JSONObject>");

                                                            String result = jsonObjRecv.getString("result");
                                                            
                                                            if (result.equals("success")) {

    							                            	// The consume result goes to
    							                            	// mConsumeFinishedListener, which sends the success
    							                            	// callback.
    							                            	mHelper.consumeAsync(info, mConsumeFinishedListener);
                                                            }
                                                            else {	
                                                            	UnityPlayer.UnitySendMessage("StoreManager", "FailCallbackAndroid", "2");
                                                            }

                                                        } catch (JSONException e) {
                                                           e.printStackTrace();
													       UnityPlayer.UnitySendMessage("StoreManager", "FailCallbackAndroid", "1");
                                                        }				
											            }
											            });
			                            	}
				            				});				
				            			    networkThread.start();
			                    }
			                	else {
						        	UnityPlayer.UnitySendMessage("StoreManager", "FailCallbackAndroid", "1");
			                	}			        	
					}
                }); 
                
			}
		});
		
		networkThread.start();
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Reached from postData after a "success" reply and from mGotInventoryInfoListener for
		// owned items; a success always sends the same fixed string to SuccessCallbackAndroid.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			System.out.println("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// The consumed sku is not checked.
			if (result.isSuccess()) {

				System.out.println("Consumption successful. Provisioning.");

				code = 1;

				System.out.println("End consumption flow.");

				UnityPlayer
						.UnitySendMessage("StoreManager",
								"SuccessCallbackAndroid",
								"com.lanvavel.kemo.premium");

			} else {

				UnityPlayer.UnitySendMessage("StoreManager",
						"FailCallbackAndroid", "0");

				System.out.println("Error while consuming: " + result);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		System.out.println("Destroying helper.");
		// Setting mHelper to null after dispose makes any later listener callback return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;

		}
	}

	/**
	 * Written by the body-reading thread and read by the UI-thread parser in postData.
	 */
	String resultString;

	
    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n". A read error is printed and the text read so far is returned. The stream
     * is closed here, so the caller in postData closes it a second time.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
}
