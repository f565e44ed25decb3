/*
 * Runs in-app purchases through Google Play Billing for the game activity. onCreate connects and,
 * once setup succeeds, replays already owned purchases through onPurchasesUpdated. purchase looks
 * up the SKU and launches the billing flow, folding lookup or launch failures into that same
 * callback. onPurchasesUpdated is the one path results take: it records paid purchases by SKU,
 * consumes those bought as in-game store items and runs their callbacks, and reports the rest to
 * the game. acknowledge and consume then act on the recorded purchases by SKU.
 */
package com.quanevo.bfg.placeholder.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.quanevo.bfg.placeholder.GameActivity

/**
 * The game's purchases through Google Play Billing. Paid purchases reach the game through
 * GameActivity.nativeCheckPurchase; a failed, cancelled or pending one is reported without SKUs.
 */
class BillingService(private val activity: GameActivity) : ActivityObserver, PurchasesUpdatedListener {
    /**
     * The client's listener is this object, so Play's purchase updates arrive at
     * onPurchasesUpdated.
     */
    var billingClient: BillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    /** The obfuscated account id of purchases: the signed-in Play Games player. */
    var customerId: String? = null
    /** Owned purchases by SKU. */
    private val ownedPurchases = HashMap<String, Purchase>()
    /**
     * Tokens whose acknowledge request has been sent. Repeated acknowledge calls for one purchase
     * therefore send a single request, and a failed request removes the token so it can be tried
     * again.
     */
    private val acknowledgedTokens = HashSet<String>()
    /** In-game store items being bought, by SKU: what to do once one is bought and consumed. */
    private val storeItemPurchases = HashMap<String, () -> Unit>()

    override fun onCreate(activity: Activity) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // An empty owned list is not forwarded, because it would reach the game as an
                    // OK report with no SKUs.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { r, purchases ->
                        if (purchases.isNotEmpty()) onPurchasesUpdated(r, purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Closes the connection opened in onCreate.
     */
    override fun onDestroy(activity: Activity) {
        billingClient.endConnection()
    }

    fun purchase(sku: String, payload: String) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params) { result, details ->
            val skuDetails = details?.firstOrNull { it.sku == sku }
            if (skuDetails == null) {
                // A successful query with no matching details means the SKU is unknown, so it is
                // reported as ITEM_UNAVAILABLE. Any other code passes through as it is. Both go
                // through the failure branch of onPurchasesUpdated.
                val code = if (result.responseCode == BillingClient.BillingResponseCode.OK)
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE else result.responseCode
                onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), null)
                return@querySkuDetailsAsync
            }
            val flow = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
            // The account id is set only once a signed-in player id has been stored in customerId.
            customerId?.let { flow.setObfuscatedAccountId(it) }
            val launched = billingClient.launchBillingFlow(activity, flow.build())
            // When the launch succeeds, the outcome arrives later through the listener. A failed
            // launch is reported right away.
            if (launched.responseCode != BillingClient.BillingResponseCode.OK) onPurchasesUpdated(launched, null)
        }
    }

    fun purchaseInGameStoreItem(storeItem: StoreItem, itemString: String, onComplete: (String) -> Unit) {
        // The callback is registered before the purchase starts so the resulting update is routed
        // to consumption. A second call for the same SKU replaces the earlier callback.
        storeItemPurchases[storeItem.sku] = { onComplete(itemString) }
        purchase(storeItem.sku, itemString)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val paid = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode != BillingClient.BillingResponseCode.OK || paid.isEmpty()) {
            // Any failure code drops every pending store-item callback. An OK result with nothing
            // paid, such as a pending purchase only, keeps them and reports OK with null SKUs.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) storeItemPurchases.clear()
            activity.nativeCheckPurchase(result.responseCode, null)
            return
        }
        // Each SKU maps to its purchase so acknowledge and consume can find it. A later purchase
        // with the same SKU replaces the entry.
        paid.forEach { p -> p.skus.forEach { ownedPurchases[it] = p } }
        // A purchase counts as a store item if any of its SKUs has a pending callback, and such
        // purchases are never reported to the game.
        val (storeItems, others) = paid.partition { p -> p.skus.any { it in storeItemPurchases } }
        // Callbacks run only after consumption succeeds, and removing them first means each runs
        // at most once.
        storeItems.forEach { p ->
            consumePurchase(p) { p.skus.forEach { sku -> storeItemPurchases.remove(sku)?.invoke() } }
        }
        // For example, paid purchases of A and B with A registered as a store item: A is consumed
        // and the game gets only B. If every purchase was a store item, nothing is reported.
        val skus = others.flatMap { it.skus }
        if (skus.isNotEmpty()) activity.nativeCheckPurchase(result.responseCode, skus.toTypedArray())
    }

    /** Acknowledges the purchase of that SKU, once. */
    fun acknowledge(sku: String) {
        val purchase = ownedPurchases[sku] ?: return
        // An unknown SKU, a purchase Play already marks acknowledged, or a token already in the
        // set sends no request, because add returns false for a duplicate.
        if (purchase.isAcknowledged || !acknowledgedTokens.add(purchase.purchaseToken)) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { r ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) acknowledgedTokens.remove(purchase.purchaseToken)
        }
    }

    /** Consumes the owned purchase of that SKU. */
    fun consume(sku: String) {
        // Does nothing for a SKU with no recorded purchase.
        ownedPurchases[sku]?.let { consumePurchase(it) {} }
    }

    private fun consumePurchase(purchase: Purchase, onConsumed: () -> Unit) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(params) { r, _ ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // On success every SKU of the purchase is forgotten, so later lookups by SKU find
                // nothing. A failed consume keeps both the entry and any store-item callback.
                purchase.skus.forEach { ownedPurchases.remove(it) }
                onConsumed()
            }
        }
    }
}
