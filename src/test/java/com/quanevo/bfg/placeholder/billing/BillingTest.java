/*
 * Checks how purchase results reach the game. The billing service's purchases listener is called
 * directly with hand-built Purchase objects, and a Mockito BillingClient, injected after launch,
 * records acknowledge, consume, SKU lookups and billing flows. Outcomes are read from the messages
 * the game sends, the unlock preference stored under the SKU name, and the purchase count. The
 * messages seen here take the form number:number:text, and setUp drains the launch's own messages
 * so each test sees only what it caused.
 */
package com.quanevo.bfg.placeholder.billing;

import static com.quanevo.bfg.placeholder.GameTestSupport.launch;
import static com.quanevo.bfg.placeholder.GameTestSupport.messages;
import static com.quanevo.bfg.placeholder.GameTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases reach the game through the billing service. Play's billing service is not here: the
 * tests hand purchase results to the service's own purchases listener, and a mock client stands for
 * Play's.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String UNLOCK = "com.quanevo.cc5.unlock";
    /**
     * Reused as the success answer for every listener and every mocked call.
     */
    private static final BillingResult OK = result(BillingClient.BillingResponseCode.OK);
    private GameActivity activity;
    private BillingService billing;
    private final BillingClient client = mock(BillingClient.class);

    @Before
    public void setUp() {
        activity = launch().get();
        billing = activity.getBillingService();
        // Injected after launch, so only calls made after setUp reach the mock, and verify counts
        // start from here.
        billing.setBillingClient(client);
        // messages() returns and clears what the game sent, so this call throws away the messages
        // from the launch.
        messages(activity);
    }

    @After
    public void tearDown() {
        GameTestSupport.finishAll();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> purchase(String sku, int jsonState) throws Exception {
        List<Purchase> purchases = new ArrayList<>();
        // The token is token-<sku>, which the acknowledge and consume checks match on. A JSON
        // purchaseState of 0 is read as purchased and 4 as pending.
        purchases.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseState\":" + jsonState + ",\"acknowledged\":false}", "signature"));
        return purchases;
    }

    private SkuDetailsResponseListener skuLookup(String sku) {
        ArgumentCaptor<SkuDetailsResponseListener> listener = ArgumentCaptor.forClass(SkuDetailsResponseListener.class);
        // Fails unless a SKU lookup was made for this product, and returns its listener so the
        // test can answer the lookup itself.
        verify(client).querySkuDetailsAsync(argThat((SkuDetailsParams p) -> p.getSkusList().contains(sku)), listener.capture());
        return listener.getValue();
    }

    @Test
    public void boughtUnlockUnlocksTheGameOnce() throws Exception {
        billing.onPurchasesUpdated(OK, purchase(UNLOCK, 0));

        // A bought unlock first sends the stored state 2, then the purchase message with the SKU.
        // It also sets the preference and the purchase count.
        assertEquals(List.of("1000:2:", "6000:0:" + UNLOCK), messages(activity));
        assertEquals(2, prefs().getInt(UNLOCK, 0));
        assertEquals(1, prefs().getInt(GameActivity.m_PurchaseCount, 0));
        // Acknowledging by SKU finds the purchase from the update above and sends its token.
        billing.acknowledge(UNLOCK);
        verify(client, times(1)).acknowledgePurchase(argThat((AcknowledgePurchaseParams p) ->
                p.getPurchaseToken().equals("token-" + UNLOCK)), any());

        // already at COLLECTORS_EDITION: no message
        billing.onPurchasesUpdated(OK, purchase(UNLOCK, 0));
        assertTrue(messages(activity).isEmpty());
        // Reloading resends the stored state, even though the repeated purchase sent nothing.
        activity.loadUnlockState();
        assertEquals(List.of("1000:2:"), messages(activity));
    }

    @Test
    public void otherSkusGetTheirMappedStateAndFailuresPassNoSku() throws Exception {
        billing.onPurchasesUpdated(OK, purchase("com.quanevo.cc5.deluxe", 0));
        // Other SKUs report the purchase with their SKU but send no unlock-state message.
        assertEquals(List.of("6000:0:com.quanevo.cc5.deluxe"), messages(activity));

        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        billing.onPurchasesUpdated(OK, purchase(UNLOCK, 4)); // pending
        // A cancel with a null list and a pending unlock both end in the same failure message with
        // no SKU. Neither one touches the unlock state or its preference.
        assertEquals(List.of("6000:11:", "6000:11:"), messages(activity));
        assertEquals(0, GameActivity.m_nUnlockState);
        assertEquals(0, prefs().getInt(UNLOCK, 0));
    }

    @Test
    public void unlockGameLaunchesTheBillingFlowForTheSku() throws Exception {
        when(client.launchBillingFlow(any(), any())).thenReturn(OK);
        activity.unlockGame(UNLOCK);
        skuLookup(UNLOCK).onSkuDetailsResponse(OK, List.of(new SkuDetails(
                "{\"productId\":\"" + UNLOCK + "\",\"type\":\"inapp\",\"price\":\"$1\"}")));
        verify(client).launchBillingFlow(eq(activity), any());

        activity.unlockGame("com.quanevo.cc5.deluxe");
        // A lookup that fails, here with BILLING_UNAVAILABLE and no details, is reported as the
        // failure message.
        skuLookup("com.quanevo.cc5.deluxe").onSkuDetailsResponse(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), null);
        assertEquals(List.of("6000:11:"), messages(activity));
    }

    @Test
    public void inGameStoreItemIsBoughtConsumedAndReportedAlsoWhenPaidLater() throws Exception {
        String item = "{\"ProductName\":\"Coins\",\"ProductDesc\":\"100 coins\",\"Price\":\"1\",\"CurrencySymbol\":\"$\"}";
        activity.purchaseInGameStoreItem("com.quanevo.cc5.coins", "{\"ProductName\":\"Coins\"}");
        // Item JSON that holds only a product name starts no SKU lookup.
        verify(client, never()).querySkuDetailsAsync(any(), any());

        activity.purchaseInGameStoreItem("com.quanevo.cc5.coins", item);
        skuLookup("com.quanevo.cc5.coins");
        billing.onPurchasesUpdated(OK, purchase("com.quanevo.cc5.coins", 4)); // pending
        assertEquals(List.of("6000:11:"), messages(activity));
        billing.onPurchasesUpdated(OK, purchase("com.quanevo.cc5.coins", 0));
        // A paid item sends nothing until the consume answer arrives. That answer then reports the
        // item with the full JSON given to the purchase call.
        assertTrue(messages(activity).isEmpty());
        ArgumentCaptor<ConsumeResponseListener> consumed = ArgumentCaptor.forClass(ConsumeResponseListener.class);
        verify(client).consumeAsync(any(ConsumeParams.class), consumed.capture());
        consumed.getValue().onConsumeResponse(OK, "token-com.quanevo.cc5.coins");
        assertEquals(List.of("6000:10:" + item), messages(activity));
    }

    @Test
    public void deUnlockAndSaveUnlockState() throws Exception {
        billing.onPurchasesUpdated(OK, purchase(UNLOCK, 0));

        activity.deUnlockGame();
        // The default of -1 shows the preference was written as 0, not just left absent.
        assertEquals(0, prefs().getInt(UNLOCK, -1));
        assertEquals(0, GameActivity.m_nUnlockState);
        // De-unlocking consumes the owned unlock by its token.
        verify(client).consumeAsync(argThat((ConsumeParams p) -> p.getPurchaseToken().equals("token-" + UNLOCK)), any());

        activity.saveUnlockState(3);
        assertEquals(3, prefs().getInt(UNLOCK, 0));
        // Drains any messages from saveUnlockState, so only the reload's message is compared.
        messages(activity);
        activity.loadUnlockState();
        assertEquals(List.of("1000:3:"), messages(activity));
    }
}
