/*
 * Renders the community tab of the theme dialog and turns community errors into user-facing text.
 * CommunityThemesTab reads a shared CommunityState: it writes the query back into it while typing,
 * picks a spinner, error, empty text or the result list from its flags, and clears its focusRow
 * once a pending focus move is done. User actions leave only through the callbacks; this code does
 * not fetch, install or delete anything itself. Each row's install and delete/report buttons get a
 * FocusRequester kept in maps keyed by theme id, so focus can be restored after a row changes or
 * vanishes. ThemePreviewSwatch draws each row's preview from the theme's own colours.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityException
import app.jalmetra.theme.CommunitySort
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeSpec
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import kotlinx.coroutines.delay

// Focus request attempts after a list change, and the wait before each attempt
private const val COMMUNITY_FOCUS_ATTEMPTS = 4
/**
 * With these values the first request comes after 150 ms and the last after about 600 ms, since
 * only the gaps between attempts wait.
 */
private const val COMMUNITY_FOCUS_SETTLE_MS = 150L

/** Converts an error ([CommunityException], `code` carries the server error code) into a
 *  user-friendly string; unknown codes and other errors fall back to the generic server message. */
fun communityErrorText(ctx: Context, e: Throwable): String {
    // Null for any other Throwable, which then falls through to the generic server message below.
    val code = (e as? CommunityException)?.code
    // The message is kept only when it adds something beyond the code itself. For example, code
    // "invalid_theme" with message "name too long" gives the invalid-theme text filled with "name
    // too long", while a message equal to "invalid_theme" or blank gives null.
    val raw = e.message?.takeIf { it.isNotBlank() && it != code }
    // Several codes share one string: both terms codes map to the terms-changed text, and
    // "forbidden" and "too_large" reuse the share dialog's strings.
    return when (code) {
        "invalid_theme" -> raw
            ?.let { ctx.getString(R.string.themes_community_error_invalid, it) }
            ?: ctx.getString(R.string.themes_community_error_server)
        "rate_limited" -> ctx.getString(R.string.themes_community_error_rate_limited)
        "unauthorized" -> ctx.getString(R.string.themes_community_error_unauthorized)
        "not_found" -> ctx.getString(R.string.themes_community_error_not_found)
        "network" -> ctx.getString(R.string.themes_community_error_network)
        "text_rejected" -> ctx.getString(R.string.themes_community_error_text_rejected)
        "terms_outdated", "terms_required" ->
            ctx.getString(R.string.themes_share_terms_changed)
        "forbidden" -> ctx.getString(R.string.themes_share_forbidden)
        "too_large" -> ctx.getString(R.string.themes_share_blocked_too_large)
        else -> ctx.getString(R.string.themes_community_error_server)
    }
}

/**
 * Community tab in the theme dialog: search field, share/sort chips and the paged
 * list of community themes with install and delete/report actions.
 */
@Composable
fun CommunityThemesTab(
    state: CommunityState,
    installedByCommunityId: Map<String, InstalledTheme>,
    signedIn: Boolean,
    onSearch: () -> Unit,
    onSortChange: (CommunitySort) -> Unit,
    onMineToggle: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onInstall: (CommunityTheme) -> Unit,
    onReport: (CommunityTheme) -> Unit,
    onDelete: (CommunityTheme) -> Unit,
    onShareTheme: () -> Unit,
) {
    // Used only by doSearch to drop focus from the text field, which dismisses the keyboard.
    val focusManager = LocalFocusManager.current
    // FocusRequesters for each row's install button and for its delete/report button, keyed by
    // theme id. They are plain remembered maps, not state, so adding entries does not trigger
    // recomposition; entries are created lazily when a row is composed.
    val actionFocus = remember { HashMap<String, FocusRequester>() }
    val secondaryFocus = remember { HashMap<String, FocusRequester>() }
    // The search button's requester; the effect below falls back to it when the list becomes
    // empty.
    val searchFocus = remember { FocusRequester() }
    val searchFieldFocus = remember { FocusRequester() }
    // Shared with the share item and the search field so D-pad down from the field lands on the
    // share button.
    val addButtonFocus = remember { FocusRequester() }
    // Index of the row that last held the pending focus, kept so a neighbour can take focus after
    // that row is removed.
    var lastFocusedIndex by remember { mutableStateOf(0) }

    // Moves focus for [CommunityState.focusRow]: while the row is still listed, onto its
    // secondary (delete/report) button; once it is gone, onto the install button at the last
    // known index, or onto the search button when the list is empty. Focus is requested
    // several times, each after a short wait, so the list can settle first.
    LaunchedEffect(state.focusRow, state.items.size, state.deleting.size) {
        // The effect restarts, cancelling any pending delays, whenever the focus row, the item
        // count or the number of in-flight deletes changes; with no pending row it does nothing.
        val key = state.focusRow ?: return@LaunchedEffect
        val idx = state.items.indexOfFirst { it.id == key }
        // Only updated while the row is still present, so after removal the old index survives for
        // the fallback below.
        if (idx >= 0) lastFocusedIndex = idx
        val target = when {
            // The map entry is null if the row was never composed, in which case target is null
            // and each request is skipped by the safe call.
            idx >= 0 -> secondaryFocus[key]
            // The old index is clamped to the new list. If row 5 of 6 was removed, lastIndex is
            // now 4 and focus goes to the install button of the last theme; if row 2 of 10 was
            // removed, index 2 now holds the theme that followed it.
            state.items.isNotEmpty() ->
                actionFocus[state.items[lastFocusedIndex.coerceAtMost(state.items.lastIndex)].id]
            else -> searchFocus
        }
        delay(COMMUNITY_FOCUS_SETTLE_MS) // let the changed list re-home focus
        repeat(COMMUNITY_FOCUS_ATTEMPTS) { attempt ->
            runCatching { target?.requestFocus() }
            // No wait after the final attempt, so the clean-up below runs as soon as the last
            // request is made.
            if (attempt < COMMUNITY_FOCUS_ATTEMPTS - 1) delay(COMMUNITY_FOCUS_SETTLE_MS)
        }
        // Clear once the row is gone or no longer being deleted
        if (state.focusRow == key && (idx < 0 || key !in state.deleting)) state.focusRow = null
    }

    // Shared by the keyboard's search action and the search button so both behave the same.
    val doSearch = {
        // Dismiss the keyboard when a search actually runs
        focusManager.clearFocus()
        onSearch()
    }

    // Search row, chip strip and results stack from the top; the results branch takes the
    // remaining height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Search row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The typed text goes straight into state.query; nothing is fetched until doSearch
            // runs.
            NoExtractOutlinedTextField(
                value = state.query,
                onValueChange = { state.query = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFieldFocus)
                    .focusProperties { down = addButtonFocus },
                placeholder = { Text(stringResource(R.string.themes_community_search_hint)) },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = stringResource(R.string.themes_community_search_hint),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch() }),
            )
            // Also the focus target used by the effect above when the list ends up empty.
            Button(
                onClick = doSearch,
                modifier = Modifier
                    .focusRequester(searchFocus)
                    .focusOutline(CircleShape),
            ) {
                Text(stringResource(R.string.themes_community_search))
            }
        }

        // Chips strip (scrolls horizontally on narrow screens). Contains the share button,
        // the Popular/New sort chips and, when signed in, "My themes" — share the row so the
        // list below keeps its vertical space.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stable keys keep each chip's composition and focus across recompositions of the
            // strip.
            item(key = "share") {
                // Receives both requesters, one for its own button and one for the search field,
                // so focus can move between the field and this item in both directions.
                CommunityThemesTabShareItem(
                    onShareTheme = onShareTheme,
                    uploadFocus = addButtonFocus,
                    fieldFocus = searchFieldFocus,
                )
            }
            item(key = "popular") {
                CommunityThemesTabSortChip(state = state, onSortChange = onSortChange)
            }
            item(key = "new") {
                CommunityThemesTabNewChip(state = state, onSortChange = onSortChange, signedIn = signedIn)
            }
            // The "mine" chip exists only for signed-in users; when it is absent the strip holds
            // three items.
            if (signedIn) {
                item(key = "mine") {
                    CommunityThemesTabMineChip(state = state, onMineToggle = onMineToggle)
                }
            }
        }

        // Results area fills the remaining height
        when {
            // The order of these checks matters when the list is empty: loading wins over an
            // error, and an error wins over the empty text. An empty list that is neither loading,
            // failed nor loaded falls through to the list, where only the footer shows.
            state.items.isEmpty() && state.loading -> CenteredBox {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
            state.items.isEmpty() && state.error != null -> CenteredBox {
                // The elvis only gives a non-null String; the branch is reached only when error is
                // non-null.
                CommunityErrorBlock(state.error ?: "", onRetry)
            }
            state.items.isEmpty() && state.loaded -> CenteredBox {
                Text(
                    text = stringResource(
                        if (state.mineOnly) R.string.themes_community_mine_empty
                        else R.string.themes_community_empty,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The list is copied before being handed to the lazy layout, and rows are keyed by
                // id so a row's composition and its FocusRequesters follow the theme when items
                // are removed or reordered.
                items(state.items.toList(), key = { it.id }) { theme ->
                    CommunityThemeRow(
                        theme = theme,
                        installedTheme = installedByCommunityId[theme.id],
                        installing = state.installing.contains(theme.id),
                        deleting = state.deleting.contains(theme.id),
                        onInstall = { onInstall(theme) },
                        onDelete = { onDelete(theme) },
                        onReport = { onReport(theme) },
                        actionFocusRequester = actionFocus.getOrPut(theme.id) { FocusRequester() },
                        secondaryFocusRequester = secondaryFocus.getOrPut(theme.id) { FocusRequester() },
                    )
                }
                // A single unkeyed footer after the rows holds the inline error and the paging
                // spinner.
                item {
                    // Fetch failures surface here; items stay visible
                    if (state.error != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.themes_community_error, state.error!!),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = onRetry) {
                                Text(stringResource(R.string.retry))
                            }
                        }
                    }
                    // The load is launched when the footer enters composition, and again only if
                    // it leaves and re-enters, for example after being scrolled away and back or
                    // after hasMore goes false and then true.
                    if (state.hasMore) {
                        // Fetch the next page as soon as this footer is composed
                        LaunchedEffect(Unit) { onLoadMore() }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centred error text with a retry button, shown when there are no items to keep on screen.
 */
@Composable
private fun CommunityErrorBlock(message: String, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.themes_community_error, message),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Separates the message from the retry button.
        Spacer(modifier = Modifier.height(8.dp))
        Button(
            onClick = onRetry,
            modifier = Modifier.focusOutline(CircleShape),
        ) {
            Text(stringResource(R.string.retry))
        }
    }
}

/** One community theme: preview swatch, name and details, plus the install button and the
 *  delete (own themes) or report (others) button. */
@Composable
private fun CommunityThemeRow(
    theme: CommunityTheme,
    installedTheme: InstalledTheme?,
    installing: Boolean,
    deleting: Boolean,
    onInstall: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    actionFocusRequester: FocusRequester,
    secondaryFocusRequester: FocusRequester,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Preview drawn client-side from the theme's own colours and corner radius
            ThemePreviewSwatch(spec = theme.preview)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = theme.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank author name is treated like a missing one and hides the byline.
                val author = theme.authorName?.takeIf { it.isNotBlank() }
                if (author != null) {
                    Text(
                        text = stringResource(R.string.themes_by_author, author),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Downloads and version share one line. With downloads = 1 the plural resource
                // picks its singular form, and the two parts are joined with " · ".
                Text(
                    text = listOf(
                        pluralStringResource(R.plurals.themes_downloads, theme.downloads, theme.downloads),
                        stringResource(R.string.themes_community_version, theme.version),
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank description is hidden like a null one.
                val description = theme.description?.takeIf { it.isNotBlank() }
                if (description != null) {
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, // cap at two lines, then ellipsize
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (theme.mine && theme.hidden) {
                    Text(
                        text = stringResource(
                            when (theme.hiddenReason) {
                                "reports" -> R.string.themes_community_hidden_reports
                                "copyright" -> R.string.themes_community_hidden_copyright
                                else -> R.string.themes_community_hidden_other
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (theme.hiddenReason == "copyright") {
                        CopyrightPolicyButton()
                    }
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Install/Update is hidden while a delete is in flight.
                // "Delete" (own) → inline two-tap destructive. "Report" (others) → dialog.
                if (!deleting) {
                    // Three cases follow from installedTheme and updateAvailable: not installed
                    // shows Install; installed with an update shows Update; installed without one
                    // passes the "installed" doneLabel.
                    val hasUpdate = installedTheme?.updateAvailable != null
                    // running reflects the install set for this theme id, so the button can show
                    // progress while the install is in flight.
                    RowActionButton(
                        label = stringResource(
                            if (hasUpdate) R.string.themes_update else R.string.install,
                        ),
                        onClick = onInstall,
                        modifier = Modifier.focusRequester(actionFocusRequester),
                        running = installing,
                        doneLabel = if (installedTheme != null && !hasUpdate) {
                            stringResource(R.string.installed)
                        } else null,
                    )
                }
                TextButton(
                    // Stays mounted while a delete is in flight so the focused button never
                    // disappears from under the focus system; clicks are ignored meanwhile.
                    onClick = { if (!deleting) { if (theme.mine) onDelete() else onReport() } },
                    modifier = Modifier
                        .focusRequester(secondaryFocusRequester)
                        .focusOutline(CircleShape),
                ) {
                    // The spinner replaces the label while deleting, so the button keeps its place
                    // and its focus.
                    if (deleting) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp))
                    } else {
                        Text(
                            stringResource(
                                if (theme.mine) R.string.themes_community_delete
                                else R.string.themes_community_report,
                            ),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}

/** Small mock-up of a community theme drawn from its [ThemeSpec] (colours + corner radius) on the
 *  theme's own background; shows an image icon when there is no spec. */
@Composable
private fun ThemePreviewSwatch(spec: ThemeSpec?) {
    // Read once so the fallback colours below all come from the current Material scheme.
    val scheme = MaterialTheme.colorScheme
    // Spec radius clamped to 0–12 dp, default 8 dp. A spec radius of 20 gives 12 dp and -3 gives 0
    // dp.
    val radius = (spec?.cornerRadiusDp ?: 8f).coerceIn(0f, 12f).dp
    val clip = RoundedCornerShape(radius)
    // The inner card uses half the outer radius, e.g. 12 dp outside gives 6 dp inside.
    val cardClip = RoundedCornerShape(radius / 2)
    Box(
        modifier = Modifier
            .width(112.dp)
            .aspectRatio(1.6f)
            .clip(clip)
            .background(spec?.background?.let { Color(it) } ?: scheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Without a spec only a placeholder image icon is drawn on the fallback background.
        if (spec == null) {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                tint = scheme.onSurfaceVariant,
            )
        } else {
            val text = spec.text?.let { Color(it) } ?: scheme.onSurface
            val textMuted = spec.textMuted?.let { Color(it) } ?: scheme.onSurfaceVariant
            // The card colour wins over the surface colour, and the scheme surface is used only
            // when both are missing.
            val surface = (spec.card ?: spec.surface)?.let { Color(it) } ?: scheme.surface
            val primary = spec.primary?.let { Color(it) } ?: scheme.primary
            // The outer 8 dp padding leaves a margin of theme background around the inner card,
            // and the 6 dp padding after clipping insets its content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .clip(cardClip)
                    .background(surface)
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Bar standing in for a title, 70% wide, in the theme's text colour.
                Box(modifier = Modifier.fillMaxWidth(0.7f).height(5.dp).clip(CircleShape).background(text))
                // Shorter bar standing in for secondary text in the muted colour.
                Box(modifier = Modifier.fillMaxWidth(0.5f).height(4.dp).clip(CircleShape).background(textMuted))
                // The weighted spacer pushes the primary-coloured pill to the bottom of the card.
                Spacer(modifier = Modifier.weight(1f))
                // Pill standing in for a button, drawn in the theme's primary colour.
                Box(modifier = Modifier.width(36.dp).height(10.dp).clip(CircleShape).background(primary))
            }
        }
    }
}
