// Stand-in for the Play billing service (Play Billing library 1.x), which no registry here serves.
// It plays a store on this device: every requested product exists, a purchase is unpaid unless a test
// approves it, and owned purchases stay until they are consumed.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    /**
     * Connects and reports OK at once, unlike the Play billing library, which finishes setup
     * asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Every requested product gets details and the answer comes at once, unlike the Play billing
     * library, which answers later and only for products defined in the store.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val skuDetailsList = params.skusList.map {
            SkuDetails(JSONObject().put("productId", it).put("type", params.skuType).toString())
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList)
    }

    /**
     * No purchase screen is shown: the static approvePurchases switch alone decides between a
     * cancel and a new owned purchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!approvePurchases) {
            listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            return BillingResponse.USER_CANCELED
        }
        val purchase = Purchase(JSONObject().put("productId", params.skuDetails.sku)
            .put("purchaseToken", UUID.randomUUID().toString()).toString())
        owned.add(purchase)
        listener?.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase))
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(owned.toList())

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        owned.removeAll { it.purchaseToken == purchaseToken }
        listener.onConsumeResponse(BillingResponse.OK, purchaseToken)
    }

    companion object {
        // One store for the device, whichever client asks
        private val owned = mutableListOf<Purchase>()

        // The store answers unpaid; only a test's own call sets this to approve purchases
        var approvePurchases = false

        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skusList = listOf<String>()
        private var skuType = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

        fun setType(type: String) = apply { skuType = type }

        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetails(private val originalJson: String) {
    val sku: String = JSONObject(originalJson).getString("productId")

    override fun toString() = "SkuDetails: $originalJson"
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class Purchase(val originalJson: String) {
    val purchaseToken: String = JSONObject(originalJson).getString("purchaseToken")

    class PurchasesResult(val purchasesList: List<Purchase>)
}
