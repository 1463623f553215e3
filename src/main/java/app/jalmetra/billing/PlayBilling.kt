package app.jalmetra.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.BuildConfig
import app.jalmetra.api.AccountApi
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.awaitCustomerInfo
import com.revenuecat.purchases.awaitLogIn
import com.revenuecat.purchases.awaitLogOut
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import timber.log.Timber
import java.util.concurrent.CancellationException

/**
 * Google Play subscriptions through RevenueCat: plans from RevenueCat
 * offerings, purchases, and linking the signed-in account.
 */
object PlayBilling {

    /**
     * price is the store's formatted string; pkg is what purchase passes to Play.
     */
    data class Plan(val tier: String, val price: String, val pkg: Package)

    sealed class PurchaseOutcome {
        data object Success : PurchaseOutcome()

        data object Cancelled : PurchaseOutcome()

        data class Failed(val message: String) : PurchaseOutcome()
    }

    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    private const val TAG = "PlayBilling"

    private const val REVENUECAT_PLAY_KEY = "goog_REVENUECAT_PUBLIC_KEY"

    /** Play product ids → plan tiers. */
    private val PRODUCT_TIERS = mapOf(
        "gn_basic_monthly" to "basic",
        "gn_pro_monthly" to "pro",
    )

    /** Whether the customer has an active subscription, as Compose state. */
    val hasActivePlan = mutableStateOf(false)

    /** Last plans loaded. */
    val cachedPlans = mutableStateOf<List<Plan>>(emptyList())

    /**
     * Written in init and read from suspend functions, possibly on other threads.
     */
    @Volatile
    private var configured = false

    /** Cached result of [isPlayInstall]; the installer does not change while
     * the process runs. */
    private var playInstall: Boolean? = null

    fun isPlayInstall(context: Context): Boolean = playInstall ?: run {
        val installer = try {
            val manager = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") // pre-R has no install-source API
                manager.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not read the installer package")
            // An unreadable installer counts as not installed from Play.
            null
        }
        (installer == PLAY_STORE_PACKAGE).also { playInstall = it }
    }

    /** Cached Play-install state for main-thread callers.
     * False until the first [isPlayInstall] call warms the cache, which
     * happens during [init]. */
    val isPlayInstall: Boolean get() = playInstall == true

    /** True when this build has a Play public key and is Play-installed. */
    fun enabled(context: Context): Boolean = REVENUECAT_PLAY_KEY.isNotEmpty() &&
        isPlayInstall(context)

    /** Configure the RevenueCat SDK once and start the customer-info stream.
     * No-op unless [enabled]. */
    fun init(app: Application) {
        // Called before the enabled check because enabled short-circuits on the key and may never
        // reach isPlayInstall.
        isPlayInstall(app) // warm the cache for main-thread callers
        if (!enabled(app)) return
        try {
            Purchases.logLevel = if (BuildConfig.DEBUG) LogLevel.DEBUG else LogLevel.WARN
            Purchases.configure(
                PurchasesConfiguration.Builder(app, REVENUECAT_PLAY_KEY).build(),
            )
            Purchases.sharedInstance.updatedCustomerInfoListener =
                UpdatedCustomerInfoListener { info -> onCustomerInfo(info) }
            // Set only after configure and the listener both succeed; on any exception it stays
            // false, so every other call stays a no-op.
            configured = true
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "RevenueCat setup failed")
        }
    }

    private fun onCustomerInfo(info: CustomerInfo) {
        // Any active subscription counts, whether or not its product is in PRODUCT_TIERS.
        hasActivePlan.value = info.activeSubscriptions.isNotEmpty()
    }

    /** Pull current customer info and plans. No-op unless configured. */
    suspend fun refresh() {
        // sharedInstance is only usable after configure has succeeded.
        if (!configured) return
        try {
            onCustomerInfo(Purchases.sharedInstance.awaitCustomerInfo())
            plans()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Customer info refresh failed")
        }
    }

    /** Plans from the Play store's own catalog, for any offering. Empty when not
     * configured or nothing offered carries our products. */
    suspend fun plans(): List<Plan> {
        if (!configured) return emptyList()
        // Errors here propagate to the caller; refresh catches and logs them.
        val offerings = Purchases.sharedInstance.awaitOfferings()
        // The same product can appear in several offerings; the distinctBy step keeps only the
        // first plan found for each tier.
        return offerings.all.values.flatMap { it.availablePackages }
            .mapNotNull { pkg ->
                val productId = pkg.product.id.substringBefore(':')
                PRODUCT_TIERS[productId]?.let { Plan(it, pkg.product.price.formatted, pkg) }
            }
            .distinctBy { it.tier }
            .also { cachedPlans.value = it }
    }

    suspend fun purchase(activity: Activity, plan: Plan): PurchaseOutcome {
        if (!configured) return PurchaseOutcome.Failed("Play billing is not available")
        return try {
            val params = PurchaseParams.Builder(activity, plan.pkg).build()
            val result = Purchases.sharedInstance.awaitPurchase(params)
            // Updates hasActivePlan from the info returned with the purchase.
            onCustomerInfo(result.customerInfo)
            PurchaseOutcome.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: PurchasesTransactionException) {
            // A user cancel is reported as Cancelled and not logged as a failure.
            if (e.userCancelled) PurchaseOutcome.Cancelled
            else PurchaseOutcome.Failed(e.message ?: "Purchase failed").also {
                Timber.tag(TAG).w(e, "Purchase failed")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Purchase failed")
            PurchaseOutcome.Failed(e.message ?: "Purchase failed")
        }
    }

    /** Identify the signed-in account with RevenueCat and, when that account
     * holds an active Play subscription, sync it with the account backend. */
    suspend fun linkAccount(accountId: String) {
        // An empty account id is never sent to RevenueCat.
        if (!configured || accountId.isEmpty()) return
        try {
            val result = Purchases.sharedInstance.awaitLogIn(accountId)
            onCustomerInfo(result.customerInfo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "RevenueCat login failed")
            return
        }
        // Reads the state just set from the login result; a failed login returns above, so no sync
        // happens.
        if (hasActivePlan.value) AccountApi.syncPlay()
    }

    /** Return to an anonymous RevenueCat identity. */
    suspend fun unlinkAccount() {
        if (!configured) return
        try {
            onCustomerInfo(Purchases.sharedInstance.awaitLogOut())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "RevenueCat logout failed")
        }
    }
}
