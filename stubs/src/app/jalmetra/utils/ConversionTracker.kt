// Stand-in for the ad-attribution service behind featured links, which can't be reached from
// here: clicks and conversions are kept in memory, never sent.
package app.jalmetra.utils

import java.util.UUID

object ConversionTracker {
    /** Campaign clicks (app id, campaign, source) and conversions (campaign, type, app id, source), as recorded. */
    val clicks: MutableList<Triple<Int?, String, String>> = java.util.Collections.synchronizedList(ArrayList())
    val conversions: MutableList<List<Any?>> = java.util.Collections.synchronizedList(ArrayList())

    fun newClickId(): String? = UUID.randomUUID().toString()

    fun rememberCampaignClick(appId: Int?, campaignId: String, source: String) {
        clicks += Triple(appId, campaignId, source)
    }

    fun featuredConversion(campaignId: String, type: String, appId: Int?, source: String, extras: Map<String, Any>) {
        conversions += listOf(campaignId, type, appId, source, extras)
    }
}
