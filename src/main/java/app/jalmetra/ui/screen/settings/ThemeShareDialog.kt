package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityTerms
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuColorScope
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedAlertDialog
import kotlinx.coroutines.launch

/**
 * Report reasons as pairs of the key passed to ThemeManager.reportTheme and the label resource
 * shown beside its radio button. List order sets the radio order, and the first key is the reason
 * preselected in ReportThemeDialog.
 */
internal val REPORT_REASONS = listOf(
    "inappropriate" to R.string.themes_community_report_inappropriate,
    "copyright" to R.string.themes_community_report_copyright,
    "broken" to R.string.themes_community_report_broken,
    "other" to R.string.themes_community_report_other,
)

/**
 * Collects the name, author and description for sharing a theme to the community, or for
 * updating the listing of a theme already shared from here.
 */
@Composable
fun ShareThemeDialog(theme: InstalledTheme, onDismiss: () -> Unit, onShared: (CommunityTheme) -> Unit) {
    // ctx is used both for error messages built inside click handlers and coroutines, where
    // stringResource can't be called, and for the ThemeManager calls.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keyboard controller can be null, so it is only hidden through a safe call when sending
    // starts.
    val keyboard = LocalSoftwareKeyboardController.current
    // A theme shared from here is being updated, not shared anew.
    val isUpdate = theme.sharedFromHere
    // Keyed on theme.id, so opening the dialog for another theme starts fresh fields, while
    // rememberSaveable keeps the typed text across configuration changes.
    var name = rememberSaveable(theme.id) { mutableStateOf(theme.name) }
    // Names the original theme and its author as the starting description.
    val basedOn = theme.author?.takeIf { !theme.native && !theme.sharedFromHere }?.let {
        // Only set for a theme that isn't native, wasn't shared from here and has an author. The
        // resource is formatted with the theme name first and the author second.
        stringResource(R.string.themes_share_based_on, theme.name, it)
    }
    // The starting description comes from basedOn, then the theme's own description, then an empty
    // string. The listing effect below compares against this same expression to tell whether the
    // user has edited it.
    var description = rememberSaveable(theme.id) { mutableStateOf(basedOn ?: theme.description ?: "") }
    var author = rememberSaveable(theme.id) {
        // Read once per theme.id, so later changes to shareDisplayName don't overwrite a name
        // already in the field.
        mutableStateOf(ThemeManager.shareDisplayName.value)
    }
    var confirmed = rememberSaveable(theme.id) { mutableStateOf(false) }
    // Plain remember, not saveable: a recreated dialog starts with sending false and no error.
    var sending = remember { mutableStateOf(false) }
    var error = remember { mutableStateOf<String?>(null) }
    // The community listing this theme was shared as, once fetched.
    var listed = remember { mutableStateOf<CommunityTheme?>(null) }
    // Stays null until communityTerms succeeds. While it is null, the checkbox isn't shown and the
    // confirm button reloads the terms instead of sending.
    var terms = remember { mutableStateOf<CommunityTerms?>(null) }
    var termsError = remember { mutableStateOf<String?>(null) }
    // Bumping this reloads the terms.
    var termsAttempt = remember { mutableIntStateOf(0) }
    // Opens CommunityTextDialog with the upload terms, drawn after the share dialog at the end of
    // this function.
    var showTerms = remember { mutableStateOf(false) }
    // Focus target of the terms checkbox.
    val termsFocus = remember { FocusRequester() }
    // Runs once per theme.id. When this isn't an update, when communityId is null, or when
    // sharedListing returns null, listed stays null, so the confirm button shares anew with
    // attested set to true.
    androidx.compose.runtime.LaunchedEffect(theme.id) {
        // For an update, fills the blank fields from the current listing.
        val listing = theme.communityId?.takeIf { isUpdate }?.let { ThemeManager.sharedListing(it) }
        if (listing != null) {
            // Setting listed turns the confirm label into the update label and makes the send pass
            // attested = false.
            listed.value = listing
            if (name.value.isBlank()) name.value = listing.name
            // Only a description left as it started is replaced by the listing's.
            if (description.value == (basedOn ?: theme.description ?: "")) {
                description.value = listing.description.orEmpty()
            }
            if (author.value.isBlank()) author.value = listing.authorName.orEmpty()
        }
    }
    // Keyed on the attempt counter, so it loads once at start and again after each bump: the retry
    // button, a send pressed before terms arrived, or a failed send. The error is cleared first so
    // the loading text can show again. An earlier terms value is kept until a new one replaces it.
    androidx.compose.runtime.LaunchedEffect(termsAttempt.intValue) {
        termsError.value = null
        ThemeManager.communityTerms()
            .onSuccess { terms.value = it }
            .onFailure { termsError.value = communityErrorText(ctx, it) }
    }
    MenuColorScope {
        // Back presses and outside taps are ignored while sending, so the dialog stays open until
        // shareTheme reports back.
        ThemedAlertDialog(
            onDismissRequest = { if (!sending.value) onDismiss() },
            confirmButton = {
                // A listing that no longer exists is shared anew rather than updated.
                val updating = isUpdate && listed.value != null
                RingTextButton(
                    onClick = {
                        when {
                            // The checks run in order: blank fields, then missing terms, then an
                            // unticked box, then the send. For example, with every field filled
                            // but terms still null, pressing the button only bumps termsAttempt
                            // and shows no message. isBlank treats whitespace-only text as empty,
                            // and the values sent are trimmed.
                            name.value.isBlank() || description.value.isBlank() || author.value.isBlank() ->
                                error.value = ctx.getString(R.string.themes_name_prompt)
                            // The terms aren't loaded yet: ask for them again.
                            terms.value == null -> termsAttempt.intValue++
                            !confirmed.value -> {
                                error.value = ctx.getString(R.string.themes_share_terms_required)
                                // Moves focus to the checkbox row so a D-pad user lands on the box
                                // they must tick. The row only holds this requester while terms
                                // are loaded, which this branch guarantees.
                                termsFocus.requestFocus()
                            }
                            else -> {
                                keyboard?.hide()
                                // sending disables every field and both buttons and shows the
                                // scanning text until the call returns.
                                sending.value = true
                                error.value = null
                                scope.launch {
                                    // attested is true for a new share and false when an existing
                                    // listing is updated. On success the resulting CommunityTheme
                                    // goes to onShared, and sending is not reset, so the inputs
                                    // stay disabled until the caller closes the dialog.
                                    ThemeManager.shareTheme(
                                        ctx,
                                        theme,
                                        name.value.trim(),
                                        description.value.trim(),
                                        author.value.trim(),
                                        attested = !updating,
                                    )
                                        .onSuccess { onShared(it) }
                                        .onFailure {
                                            // A failure re-enables the inputs, shows the mapped
                                            // error at the top and bumps termsAttempt so the terms
                                            // are fetched again.
                                            sending.value = false
                                            error.value = communityErrorText(ctx, it)
                                            termsAttempt.intValue++
                                        }
                                }
                            }
                        }
                    },
                    modifier = Modifier.focusProperties { if (terms.value != null) up = termsFocus },
                    enabled = !sending.value,
                ) {
                    // Both buttons send D-pad up to the terms checkbox only once terms are loaded.
                    // Before that, termsFocus is attached to nothing, so pointing focus at it is
                    // skipped.
                    Text(stringResource(if (updating) R.string.themes_community_update else R.string.themes_share))
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusProperties { if (terms.value != null) up = termsFocus },
                    enabled = !sending.value,
                ) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = {
                Text(stringResource(if (isUpdate) R.string.themes_community_update else R.string.themes_share_title))
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The latest error from validation, the terms check or a failed send is shown
                    // above the fields.
                    error.value?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    if (sending.value) {
                        Text(stringResource(R.string.themes_share_scanning))
                    }
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(stringResource(R.string.themes_name_label)) },
                        singleLine = true,
                        enabled = !sending.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = author.value,
                        onValueChange = { author.value = it },
                        label = { Text(stringResource(R.string.themes_author_name_label)) },
                        singleLine = true,
                        enabled = !sending.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The description is the only multi-line field. It shows 3 to 6 lines, while
                    // name and author stay single-line.
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        label = { Text(stringResource(R.string.themes_share_description_label)) },
                        enabled = !sending.value,
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                        maxLines = 6,
                    )
                    // Copied into locals because a State's value can't be smart-cast after the
                    // null checks below.
                    val loaded = terms.value
                    val loadError = termsError.value
                    // Terms loaded shows the agreement text and checkbox. Not loaded and no error
                    // shows the loading line. An error shows the retry button, which can appear
                    // alongside a checkbox that is still loaded when a later reload fails.
                    if (loaded != null) {
                        TermsAgreementText(onOpenTerms = { showTerms.value = true })
                        // The whole row is one toggleable target with the checkbox role and
                        // carries termsFocus. The Checkbox inside takes a null onCheckedChange, so
                        // clicks and focus go to the row and not to a second target.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .focusRequester(termsFocus)
                                .toggleable(
                                    value = confirmed.value,
                                    enabled = !sending.value,
                                    role = Role.Checkbox,
                                    onValueChange = { confirmed.value = it },
                                ),
                        ) {
                            Checkbox(
                                checked = confirmed.value,
                                onCheckedChange = null,
                                enabled = !sending.value,
                            )
                            Text(
                                stringResource(R.string.themes_share_terms_checkbox),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else if (loadError == null) {
                        Text(
                            stringResource(R.string.themes_share_terms_loading),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (loadError != null) {
                        // Pressing the error retries loading the terms.
                        RingTextButton(onClick = { termsAttempt.intValue++ }) {
                            Text(
                                loadError,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
    // Copied to a local for the smart cast. The terms dialog is drawn after the share dialog, so
    // it opens over it.
    val shownTerms = terms.value
    if (showTerms.value && shownTerms != null) {
        CommunityTextDialog(
            title = stringResource(R.string.themes_share_terms_title),
            text = shownTerms.uploadTerms,
            footer = shownTerms.contact?.let { stringResource(R.string.themes_terms_contact, it) },
            onDismiss = { showTerms.value = false },
        )
    }
}

/**
 * Builds the agreement sentence with the link phrase as a clickable span that calls onOpenTerms,
 * so the terms open in-app instead of through a URL.
 */
@Composable
private fun TermsAgreementText(onOpenTerms: () -> Unit) {
    val link = stringResource(R.string.themes_share_terms_link)
    val text = stringResource(R.string.themes_share_terms_agree, link)
    val linkStyle = TextLinkStyles(
        SpanStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    // indexOf finds the first occurrence only. If the link phrase also appears earlier in the
    // sentence, that earlier copy is the one linked. A result of -1 means it is absent.
    val start = text.indexOf(link)
    val annotated = buildAnnotatedString {
        if (start < 0) {
            // The translation doesn't contain the link text: the link goes after it.
            append(text)
            append(" ")
            withLink(LinkAnnotation.Clickable("terms", linkStyle) { onOpenTerms() }) {
                append(link)
            }
        } else {
            // The sentence is split around the match: the text before it, the linked phrase, then
            // the rest starting at start + link.length.
            append(text.substring(0, start))
            withLink(LinkAnnotation.Clickable("terms", linkStyle) { onOpenTerms() }) {
                append(link)
            }
            append(text.substring(start + link.length))
        }
    }
    Text(annotated, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Shows a long text with an optional footer in a scroll area capped at 320dp, which D-pad keys can
 * scroll, and a single Close button.
 */
@Composable
fun CommunityTextDialog(
    title: String,
    text: String,
    footer: String?,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val contentFocus = remember { FocusRequester() }
    // How far one D-pad press scrolls the text.
    val density = LocalDensity.current
    // One D-pad press scrolls 96dp converted to pixels for the current density, for example 192px
    // at a density of 2.0.
    val scrollPage = with(density) { 96.dp.toPx() }
    // The scrolling column's requester goes to FocusOnOpen, and the dialog's own default focus is
    // set to None below.
    FocusOnOpen(contentFocus)
    MenuColorScope {
        // The Close button's requester: the content's down direction points here, and the button's
        // up direction points back to the content.
        val focus = remember { FocusRequester() }
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .focusRequester(focus)
                        .focusProperties { up = contentFocus },
                ) {
                    Text(stringResource(R.string.themes_close))
                }
            },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .focusRequester(contentFocus)
                        .focusProperties { down = focus }
                        .onPreviewKeyEvent { event ->
                            // D-pad up and down scroll the text until its end, then move focus on.
                            val delta = when {
                                // Only key-down events scroll. Key-up and other keys give a delta
                                // of 0.
                                event.type != KeyEventType.KeyDown -> 0f
                                // At the bottom, canScrollForward is false, so the delta is 0 and
                                // the key isn't consumed. The focus system then moves down to
                                // Close.
                                event.key == Key.DirectionDown && scroll.canScrollForward -> scrollPage
                                event.key == Key.DirectionUp && scroll.canScrollBackward -> -scrollPage
                                else -> 0f
                            }
                            if (delta != 0f) {
                                // onPreviewKeyEvent can't suspend, so the animated scroll is
                                // launched in the remembered scope.
                                scope.launch { scroll.animateScrollBy(delta) }
                            }
                            // Returning true consumes the key only when a scroll was started.
                            delta != 0f
                        }
                        .focusable()
                        .verticalScroll(scroll),
                ) {
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                    val attribution = footer
                    if (attribution != null) {
                        // The two leading newlines set the footer apart from the body text.
                        Text(
                            "\n\n" + attribution,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
            containerColor = PluviaTheme.dialogContainerColor,
            defaultFocus = DialogDefaultFocus.None,
        )
    }
}

@Composable
fun CopyrightPolicyButton(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading = remember { mutableStateOf(false) }
    var shown = remember { mutableStateOf<CommunityTerms?>(null) }
    var error = remember { mutableStateOf<String?>(null) }
    Column(modifier = modifier) {
        // Presses while a fetch is running return early, so only one request runs at a time.
        // loading is cleared after either outcome, and the terms are fetched again on the next
        // press.
        RingTextButton(
            modifier = Modifier.focusOutline(CircleShape),
            onClick = {
                if (loading.value) return@RingTextButton
                loading.value = true
                error.value = null
                scope.launch {
                    ThemeManager.communityTerms()
                        .onSuccess { shown.value = it }
                        .onFailure { error.value = communityErrorText(ctx, it) }
                    loading.value = false
                }
            },
        ) {
            // While loading, a 16dp spinner and a 6dp gap come before the label inside the button.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
            }
            Text(stringResource(R.string.themes_copyright_policy))
        }
        error.value?.let { message ->
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    // The dialog is shown while a fetched result is held, and closing it clears the result.
    shown.value?.let { visible ->
        CommunityTextDialog(
            title = stringResource(R.string.themes_copyright_policy),
            text = visible.copyrightPolicy,
            footer = visible.contact?.let { stringResource(R.string.themes_terms_contact, it) },
            onDismiss = {
                shown.value = null
            },
        )
    }
}

/**
 * Edits one name. Both the confirm button and the keyboard Done action pass the raw text,
 * untrimmed and possibly blank, to onConfirm.
 */
@Composable
fun ThemeNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Has no key, so initial is read only when the dialog first composes; later changes to initial
    // don't reset the field.
    var name = rememberSaveable { mutableStateOf(initial) }
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(onClick = { onConfirm(name.value) }) {
                    Text(confirmLabel)
                }
            },
            dismissButton = {
                RingTextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(stringResource(R.string.themes_name_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onConfirm(name.value) }),
                )
            },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
}

/**
 * Lists the installed themes as full-width buttons inside a scroll area capped at 320dp. Picking
 * one calls onPick, and the confirm button calls onNewTheme instead. An empty list shows only the
 * two buttons.
 */
@Composable
fun ShareThemePickerDialog(
    themes: List<InstalledTheme>,
    onDismiss: () -> Unit,
    onPick: (InstalledTheme) -> Unit,
    onNewTheme: () -> Unit,
) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(onClick = onNewTheme) {
                    Text(stringResource(R.string.themes_customize_new))
                }
            },
            dismissButton = {
                RingTextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.themes_community_choose))
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    themes.forEach { record ->
                        RingTextButton(
                            onClick = { onPick(record) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(record.name)
                        }
                    }
                }
            },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
}

/**
 * Explains why sharing is blocked, with one message per ShareBlocker value and a single Close
 * button.
 */
@Composable
fun ShareBlockedDialog(blocker: ShareBlocker, onDismiss: () -> Unit) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.themes_close))
                }
            },
            title = { Text(stringResource(R.string.themes_share_blocked_title)) },
            text = {
                Text(
                    when (blocker) {
                        ShareBlocker.TOO_LARGE -> stringResource(R.string.themes_share_blocked_too_large)
                        ShareBlocker.EMPTY -> stringResource(R.string.themes_share_blocked_empty)
                    },
                )
            },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
}

/**
 * Sends a report with the chosen reason key and the trimmed details, which may be empty. Success
 * calls onSent and leaves sending set. Failure re-enables the inputs and shows the error.
 */
@Composable
fun ReportThemeDialog(
    theme: CommunityTheme,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Defaults to the first reason's key, and is saved per theme.id along with the details.
    var reason = rememberSaveable(theme.id) { mutableStateOf(REPORT_REASONS.first().first) }
    var details = rememberSaveable(theme.id) { mutableStateOf("") }
    var sending = remember { mutableStateOf(false) }
    var error = remember { mutableStateOf<String?>(null) }
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = { if (!sending.value) onDismiss() },
            confirmButton = {
                RingTextButton(
                    enabled = !sending.value,
                    onClick = {
                        sending.value = true
                        error.value = null
                        scope.launch {
                            ThemeManager.reportTheme(ctx, theme, reason.value, details.value.trim())
                                .onSuccess { onSent() }
                                .onFailure {
                                    sending.value = false
                                    error.value = communityErrorText(ctx, it)
                                }
                        }
                    },
                ) {
                    Text(stringResource(R.string.themes_community_report))
                }
            },
            dismissButton = {
                RingTextButton(
                    enabled = !sending.value,
                    onClick = onDismiss,
                ) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.themes_community_report_title, theme.name))
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(stringResource(R.string.themes_community_report_reason))
                    // Each pair is split into the key stored in reason and the label resource
                    // shown.
                    REPORT_REASONS.forEach { (value, label) ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.selectable(
                                selected = reason.value == value,
                                enabled = !sending.value,
                                role = Role.RadioButton,
                                onClick = { reason.value = value },
                            ),
                        ) {
                            // The row is the selectable target with the radio role, so the
                            // RadioButton itself takes a null onClick.
                            RadioButton(
                                selected = reason.value == value,
                                onClick = null,
                                enabled = !sending.value,
                            )
                            Text(stringResource(label))
                        }
                    }
                    OutlinedTextField(
                        value = details.value,
                        onValueChange = { details.value = it },
                        label = { Text(stringResource(R.string.themes_community_report_details)) },
                        singleLine = true,
                        enabled = !sending.value,
                    )
                    error.value?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
}

/**
 * Only asks for confirmation. The delete itself is left to onConfirm.
 */
@Composable
fun DeleteCommunityThemeDialog(
    theme: CommunityTheme,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(onClick = onConfirm) {
                    Text(stringResource(R.string.themes_delete))
                }
            },
            dismissButton = {
                RingTextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_community_delete_title)) },
            text = { Text(stringResource(R.string.themes_community_delete_body, theme.name)) },
            containerColor = PluviaTheme.dialogContainerColor,
        )
    }
}

/**
 * Offers sign-in when a community action needs it, and passes DialogDefaultFocus.Confirm, where
 * the other dialogs here pass None or leave the default.
 */
@Composable
fun ThemeSignInNeededDialog(onDismiss: () -> Unit, onSignIn: () -> Unit) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(onClick = onSignIn) {
                    Text(stringResource(R.string.themes_community_sign_in))
                }
            },
            dismissButton = {
                RingTextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.themes_cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_community_sign_in_title)) },
            text = { Text(stringResource(R.string.themes_community_sign_in_body)) },
            containerColor = PluviaTheme.dialogContainerColor,
            defaultFocus = DialogDefaultFocus.Confirm,
        )
    }
}
