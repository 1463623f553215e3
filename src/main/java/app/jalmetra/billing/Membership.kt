package app.jalmetra.billing

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.optimize.OptimizeController

/**
 * Whole-app membership policy — the SINGLE source of truth for "is this user a
 * paid JalmeTra member?". Keeping it in one object means a server tier change
 * needs a change in exactly one place.
 *
 * Inputs, combined:
 *  - the server account tier ([AccountApi.Account.tier]: patron/basic/pro), and
 *  - the active Google Play subscription entitlement ([PlayBilling.hasActivePlan]).
 */
object Membership {

    /**
     * Master switch for the membership pitch and the account/billing refresh.
     * While false, [canPitch] is always false and [refresh] does nothing.
     */
    val upstreamEnabled: Boolean = false

    /**
     * Raised where "See plans" asks for the plans; the plans dialog lowers it as it closes.
     * Kept out of composition, so any screen can raise it.
     */
    val plansRequested = mutableStateOf(false)

    // Paid tiers. 'none' / unknown / null (signed out, never synced, server
    // unreachable) all resolve to FREE.
    private val PAID_TIERS = setOf("basic", "pro", "patron")

    /**
     * Matching is exact and case-sensitive, so a tier such as "Pro" is free.
     */
    fun isPaidTier(tier: String?): Boolean = tier != null && tier in PAID_TIERS

    val isMember: Boolean
        get() {
            val tier = AccountApi.account.value?.tier
            // Either source alone makes a member, so an active Play plan counts even when signed
            // out or when the tier is `none`.
            return isPaidTier(tier) || PlayBilling.hasActivePlan.value
        }

    /**
     * The thank-you/pitch text; quotes the Basic plan's Play price when a cached
     * Basic plan exists and Play billing is enabled.
     */
    fun pitchMessage(context: Context): String {
        // Takes the first cached `basic` plan. With no such plan, the generic message is used.
        val price = PlayBilling.cachedPlans.value.firstOrNull { it.tier == "basic" }?.price
        return if (price != null && PlayBilling.enabled(context)) {
            context.getString(R.string.main_thank_you_message_play, price)
        } else {
            context.getString(R.string.main_thank_you_message)
        }
    }

    /**
     * Is the member/tier state authoritative yet? A JalmeTra-signed-in user with no
     * account yet is still being resolved; showing the free nag/pitch meanwhile
     * flashes it at members before their tier arrives. Gate on a tier only when one
     * can exist: signed out has a definitive (free) answer immediately.
     */
    fun tierKnown(): Boolean =
        !PrefManager.jalmeTraSignedIn.value || AccountApi.account.value != null

    /** Whether the nag surfaces and the pitch should be rendered at all. */
    fun canPitch(): Boolean =
        upstreamEnabled && tierKnown() && !isMember && !PrefManager.tipped

    /**
     * The plan the user's membership state corresponds to. null while unresolved;
     * else the account tier, or `none` when there is no account.
     */
    fun planKey(): String? =
        if (!tierKnown()) null else AccountApi.account.value?.tier ?: "none"

    /**
     * Whether a free AI trial may be offered: never to members; always when signed
     * out; otherwise only while the account's one-time trial is still available.
     */
    fun aiTrialOffered(): Boolean =
        !isMember && (!PrefManager.jalmeTraSignedIn.value || AccountApi.account.value?.trialAvailable == true)

    /** A trial has already been consumed (drives the consumed/pay CTA label). */
    fun aiTrialUsed(): Boolean =
        PrefManager.jalmeTraSignedIn.value && AccountApi.account.value?.let { !it.trialAvailable && !isMember } == true

    /**
     * Which single AI PLAN the user is on: `none` (signed out) | `unknown` (account
     * not loaded yet, or an unrecognised tier) | `pro` (Pro/Patron) | `basic` |
     * `trial_available` (tier `none`, one-time trial not yet used) | `trial_used`
     * (tier `none`, trial consumed).
     */
    fun aiPlan(): String {
        // Signed out answers `none` even if an account value is still held.
        if (!PrefManager.jalmeTraSignedIn.value) return "none"
        // A signed-in user without an account is still being resolved, so this is `unknown`, not
        // `none`.
        val account = AccountApi.account.value ?: return "unknown"
        // Unrecognised tiers give `unknown` here, while isPaidTier treats them as free.
        return when (account.tier) {
            "pro", "patron" -> "pro"
            "basic" -> "basic"
            "none" -> if (account.trialAvailable) "trial_available" else "trial_used"
            else -> "unknown"
        }
    }

    /** Sync account tier + Play entitlement in one shot (used on launch/resume). */
    suspend fun refresh(): Unit {
        // The switch also skips the Play refresh and account linking.
        if (!upstreamEnabled) return
        PlayBilling.refresh()
        // The Play entitlement is refreshed even when signed out. Only a successful account fetch
        // yields an id to link, so a sign-out or failed fetch skips linking.
        val linkedAccountId = if (AccountApi.loadSignedInState()) {
            (AccountApi.fetchAccount() as? ApiResult.Success)?.data?.id
        } else {
            null
        }
        // planKey reads only the account tier, so a Play-only plan still reports its tier or
        // `none` to the optimize controller.
        linkedAccountId?.let { PlayBilling.linkAccount(it) }
        // Push the resolved plan to the optimize controller.
        planKey()?.let { OptimizeController.onPlanRefreshed(it) }
    }
}
