// Stand-in for the RevenueCat SDK (Play billing). No store is reached: the customer has no active
// subscription, no plan is offered, and a purchase fails, so every account stays unpaid.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

class CustomerInfo(val activeSubscriptions: Set<String>)

class Price(val formatted: String)

class StoreProduct(val id: String, val price: Price)

class Package(val identifier: String, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val all: Map<String, Offering>)

class PurchaseResult(val customerInfo: CustomerInfo)

class LogInResult(val customerInfo: CustomerInfo, val created: Boolean)

class PurchasesTransactionException(message: String, val userCancelled: Boolean) : Exception(message)

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class PurchaseParams private constructor(val activity: Activity, val pkg: Package) {
    class Builder(private val activity: Activity, private val pkg: Package) {
        fun build() = PurchaseParams(activity, pkg)
    }
}

class Purchases private constructor() {
    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    internal val unpaid = CustomerInfo(emptySet())

    companion object {
        var logLevel: LogLevel = LogLevel.WARN

        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw IllegalStateException("Purchases.configure was not called")

        fun configure(configuration: PurchasesConfiguration): Purchases = Purchases().also { instance = it }
    }
}

suspend fun Purchases.awaitCustomerInfo(): CustomerInfo = unpaid

suspend fun Purchases.awaitOfferings(): Offerings = Offerings(emptyMap())

/**
 * Fails with userCancelled false, so it reads as an error rather than a cancel; RevenueCat would
 * open the store's purchase flow instead.
 */
suspend fun Purchases.awaitPurchase(params: PurchaseParams): PurchaseResult =
    throw PurchasesTransactionException("Billing is not available", userCancelled = false)

/**
 * The user id is ignored here, unlike RevenueCat, which switches to that user's customer.
 */
suspend fun Purchases.awaitLogIn(appUserId: String): LogInResult = LogInResult(unpaid, created = false)

suspend fun Purchases.awaitLogOut(): CustomerInfo = unpaid
