/*
 * Renders one featured call-to-action button that either opens the action's link in a browser or
 * runs an in-app action from InAppCta.forAction, falling back to the link if that action fails. A
 * click makes a click id, adds an affiliate sub-id to affiliate links, sends an analytics event
 * when allowed, records the campaign click, and then reports a conversion. For a plain link the
 * conversion is reported at once; for an in-app action it is reported only after success. The
 * remembered done and busy states, keyed on the action, block repeat clicks and swap in the done
 * label. Primary actions render filled and secondary ones outlined, with a themed variant.
 */
package app.jalmetra.ui.screen.library

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.FeaturedCta
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.hasThemedButtonFill
import app.jalmetra.ui.component.hasThemedButtonLook
import app.jalmetra.ui.component.themedButtonContent
import app.jalmetra.ui.component.themedButtonFill
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ConversionTracker
import com.posthog.PostHog
import kotlinx.coroutines.launch

/**
 * recRank, ctaIndex and ctaCount only feed the analytics and conversion extras; recRank defaults
 * to -1 and also goes into the affiliate sub-id.
 */
@Composable
internal fun FeaturedCtaButton(
    action: FeaturedCta,
    campaignId: String,
    recSource: String,
    recRank: Int = -1,
    ctaIndex: Int = 0,
    ctaCount: Int = 1,
    focusRequester: FocusRequester? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val interactionSource = remember { MutableInteractionSource() }
    // A null cta means this action has no in-app handler and is handled purely as a link; keying
    // on action rebuilds it when the action changes.
    val cta = remember(action) { InAppCta.forAction(action, campaignId) }
    // Three states: null until isDone reports (and forever when cta is null), then true or false.
    var done by remember(action) { mutableStateOf<Boolean?>(null) }
    var busy by remember(action) { mutableStateOf(false) }
    // Checks completion in a coroutine so composition is not blocked; it restarts if the action
    // changes.
    LaunchedEffect(action) { cta?.let { done = it.isDone() } }
    val affiliate = GogRecommendationsRepository.isAffiliateLink(action.url)
    // Keyed on context so the lambda starts activities from the current context.
    val openUrl = remember(context) {
        { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
    // While an in-app action runs or after it has finished, clicks do nothing.
    val inert = cta != null && (busy || done == true)
    // The same extras go to both the click event and the conversion, so the two can be matched by
    // rank, type and position.
    val extras = mapOf(
        "rank" to recRank,
        "cta_type" to action.type,
        "cta_index" to ctaIndex,
        "cta_count" to ctaCount,
    )
    val onClick: () -> Unit = {
        if (!inert) {
            // Per-click id, carried in the affiliate sub-id and in the analytics event.
            val clickId = ConversionTracker.newClickId()
            // Non-affiliate links get an empty sid, which is still sent as the "sid" analytics
            // property.
            val sid = if (affiliate) {
                GogRecommendationsRepository.affiliateSubId(recSource, recRank, clickId)
            } else {
                ""
            }
            val urlForBrowser = if (affiliate) {
                GogRecommendationsRepository.withAffiliateSubId(action.url, sid)
            } else {
                action.url
            }
            // Record the click only when usage analytics are enabled.
            if (PrefManager.usageAnalyticsEnabled) {
                PostHog.capture(
                    event = "featured_action_clicked",
                    properties = mapOf(
                        "campaign_id" to campaignId,
                        "action_label" to action.label,
                        "url" to action.url,
                        "source" to recSource,
                        "sid" to sid,
                        "click_id" to (clickId ?: ""),
                    ) + extras,
                )
            }
            // Remember the campaign and source of this click for later attribution.
            ConversionTracker.rememberCampaignClick(action.appId, campaignId, recSource)
            // With no in-app action the conversion is reported before the browser opens, so it
            // does not wait on the activity start.
            if (cta == null) {
                // Without an in-app action, opening the link counts as the conversion.
                ConversionTracker.featuredConversion(campaignId, action.type, action.appId, recSource, extras)
                openUrl(urlForBrowser)
            } else {
                // Set before launching so any click during the run sees inert and is ignored.
                busy = true
                scope.launch {
                    val ok = cta.run(context)
                    // Cleared on both outcomes; after a failure done is left unchanged, so the
                    // user can click again.
                    busy = false
                    if (ok) {
                        // Setting done makes the button inert and switches the label to the cta's
                        // done text.
                        done = true
                        ConversionTracker.featuredConversion(campaignId, action.type, action.appId, recSource, extras)
                    } else {
                        // The in-app action failed: tell the user and fall back to the link.
                        SnackbarManager.show(context.getString(R.string.featured_action_failed))
                        // The fallback uses the URL with the affiliate sub-id, the same one a
                        // plain link would open.
                        openUrl(urlForBrowser)
                    }
                }
            }
        }
    }

    // The done label only applies once done is true; while the isDone check is pending (null) the
    // action's own label shows.
    val label = if (cta != null && done == true) stringResource(cta.doneLabelRes) else action.label

    // Primary CTAs render filled; secondary CTAs render outlined, themed when the theme has a button look.
    val shape = PluviaTheme.shape(12.dp)
    val baseModifier = Modifier.fillMaxWidth()
    val ringedModifier = baseModifier.focusRing(interactionSource, shape, 2.dp)
    // The focus requester is chained after the focus ring so callers can move focus to this
    // button.
    val buttonModifier = if (focusRequester != null) ringedModifier.focusRequester(focusRequester) else ringedModifier
    // The buttons stay enabled when inert; only the alpha drops to 0.6, and the onClick guard
    // drops the click.
    val contentAlpha = if (inert) 0.6f else 1f
    if (action.primary) {
        Button(
            onClick = onClick,
            modifier = buttonModifier,
            shape = shape,
            // Dimmed while the in-app action runs or after it has finished.
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = contentAlpha),
            ),
            interactionSource = interactionSource,
        ) {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // When the theme supplies its own fill, the container is transparent and the border
        // removed, because themedButtonFill draws the background; otherwise the theme button
        // colour and the default outlined border are used.
        if (hasThemedButtonLook) {
            // Focus state drives both the themed fill and the content colour.
            val focused by interactionSource.collectIsFocusedAsState()
            val tint = PluviaTheme.onButtonColor(MaterialTheme.colorScheme.primary)
            OutlinedButton(
                onClick = onClick,
                modifier = buttonModifier.themedButtonFill(focused, shape),
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (hasThemedButtonFill) Color.Transparent else PluviaTheme.buttonColor(Color.Transparent),
                    contentColor = themedButtonContent(focused, tint).copy(alpha = contentAlpha),
                ),
                border = if (hasThemedButtonFill) null else ButtonDefaults.outlinedButtonBorder(enabled = true),
                interactionSource = interactionSource,
            ) {
                Text(label, fontWeight = FontWeight.SemiBold)
            }
        } else {
            // Plain outlined look with the default border when the theme has no button look.
            OutlinedButton(
                onClick = onClick,
                modifier = buttonModifier,
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = PluviaTheme.buttonColor(Color.Transparent),
                    contentColor = PluviaTheme.onButtonColor(MaterialTheme.colorScheme.primary).copy(alpha = contentAlpha),
                ),
                interactionSource = interactionSource,
            ) {
                Text(label, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
