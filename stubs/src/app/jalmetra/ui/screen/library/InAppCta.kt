// Stand-in for the ad service's in-app call-to-action actions, which are not rebuilt here: no
// action has an in-app form, so a featured button always opens its link.
package app.jalmetra.ui.screen.library

import android.content.Context
import app.jalmetra.data.FeaturedCta

interface InAppCta {
    val doneLabelRes: Int

    suspend fun isDone(): Boolean

    suspend fun run(context: Context): Boolean

    companion object {
        fun forAction(action: FeaturedCta, campaignId: String): InAppCta? = null
    }
}
