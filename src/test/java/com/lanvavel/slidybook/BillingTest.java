/*
 * Drives AndroidBridge's billing calls under Robolectric against PlayStoreStandIn, bound in place
 * of Google Play, and checks the messages logged under the UnityPlayer tag. Each test gets a fresh
 * activity and store from the field initializers, and fillStore lists two products before each
 * test. The tests that reach a shop set the shop.ackUrl system property to a ShopAckServer
 * address; stopShop clears it and stops the server afterwards.
 */
package com.lanvavel.slidybook;

import static com.lanvavel.slidybook.StartExample.answerPurchaseScreen;
import static com.lanvavel.slidybook.StartExample.await;
import static com.lanvavel.slidybook.StartExample.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreStandIn;

import example.shop.ShopAckServer;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String PREMIUM = "com.lanvavel.kemo.premium";
	static final String GEMS = "com.lanvavel.kemo.gems";
	static final String SUCCESS = "StoreManager.SuccessCallbackAndroid(com.lanvavel.kemo.premium)";

	ActivityController<AndroidBridge> launch = Robolectric.buildActivity(AndroidBridge.class).setup();
	PlayStoreStandIn store = StartExample.installStore();
	ShopAckServer shop;

	@Before
	public void fillStore() throws Exception {
		store.addProduct(PREMIUM, "Premium", "4,99 €", "EUR", "Every witch");
		store.addProduct(GEMS, "Gems", "0,99 €", "EUR", "100 gems");
		AndroidBridge.setSkuList(PREMIUM + "|" + GEMS);
	}

	@After
	public void stopShop() {
		System.clearProperty("shop.ackUrl");
		if (shop != null) {
			shop.stop();
		}
	}

	@Test
	public void setSkuListReturnsTheCount() {
		assertEquals(3, AndroidBridge.setSkuList("a|b|c"));
	}

	@Test
	public void setSignatureSendsEachProductsInfo() throws Exception {
		AndroidBridge.setSignature("key");
		await(() -> unityMessages().size() == 2);
		assertEquals(Arrays.asList("StoreManager.CallbackReceiveProductInfo(Premium|0|4,99 €|" + PREMIUM + ")",
				"StoreManager.CallbackReceiveProductInfo(Gems|0|0,99 €|" + GEMS + ")"), unityMessages());
	}

	@Test
	public void setSignatureConsumesAProductAlreadyOwned() throws Exception {
		store.setPaid(true);
		// Buys GEMS straight from the store, bypassing the game, so a purchase is already owned
		// when setSignature queries the inventory.
		store.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), GEMS, "inapp", "");
		store.answerPurchaseScreen();
		AndroidBridge.setSignature("key");
		await(() -> unityMessages().contains(SUCCESS));
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void unpaidPurchaseFailsWithZeroAndFillsPrices() throws Exception {
		AndroidBridge.purchase(GEMS, "42", "7", "fr");
		await(() -> shadowOf(launch.get()).getLastIntentSenderRequest() != null);
		// A request code other than RC_REQUEST must be refused without answering the purchase
		// listener.
		assertFalse(launch.get().mHelper.handleActivityResult(AndroidBridge.RC_REQUEST + 1, Activity.RESULT_OK, null));
		answerPurchaseScreen(launch.get(), store);
		await(() -> unityMessages().contains("StoreManager.FailCallbackAndroid(0)"));
		// The price and currency code come back joined, as "0,99 €" plus "EUR".
		assertEquals("0,99 €EUR", AndroidBridge.getPrice(GEMS));
	}

	/**
	 * Buys PREMIUM with a paid store and returns the first Unity message, so it relies on no
	 * message having been logged before.
	 */
	String paidPurchase(String userId) throws Exception {
		store.setPaid(true);
		AndroidBridge.purchase(PREMIUM, userId, "7", "fr");
		answerPurchaseScreen(launch.get(), store);
		await(() -> unityMessages().size() == 1);
		return unityMessages().get(0);
	}

	@Test
	public void paidPurchaseAcknowledgedByTheShopIsConsumed() throws Exception {
		shop = new ShopAckServer();
		System.setProperty("shop.ackUrl", shop.url());
		assertEquals(SUCCESS, paidPurchase("42"));
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void purchaseRefusedByTheShopFailsWithTwo() throws Exception {
		shop = new ShopAckServer();
		System.setProperty("shop.ackUrl", shop.url());
		// The only difference from the acknowledged case is the empty user id.
		assertEquals("StoreManager.FailCallbackAndroid(2)", paidPurchase(""));
	}

	@Test
	public void purchaseWithNoShopAnswerFailsWithOne() throws Exception {
		int port;
		// The port of a socket already closed, so the connection is refused and the shop gives no
		// answer.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("shop.ackUrl", "http://127.0.0.1:" + port + ShopAckServer.PATH);
		assertEquals("StoreManager.FailCallbackAndroid(1)", paidPurchase("42"));
	}

	@Test
	public void destroyDisposesTheHelper() throws Exception {
		AndroidBridge.setSignature("key");
		await(() -> unityMessages().size() == 2);
		launch.pause().stop().destroy();
		assertNull(launch.get().mHelper);
		// Exactly one unbound connection shows that destroying the activity unbound the helper's
		// billing service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
