package app.jalmetra.ui.screen.support

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.api.SupportFilesRequest
import app.jalmetra.ui.component.dialog.DiscordLinkDialog
import app.jalmetra.ui.component.dialog.openAccountUrl
import app.jalmetra.ui.screen.library.appscreen.GamePageTopBar
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The support screen: the account's conversations, and one open with its messages, the composer,
 * the outcome prompt once support answered, settings a fix request suggests, and a request for
 * an automatic fix (a debug run of the game, [onStartDebugRun]).
 */
@Composable
fun SupportScreen(onBack: () -> Unit, onStartDebugRun: (String) -> Unit, viewModel: SupportViewModel = viewModel()) {
    val context = LocalContext.current
    val chat = viewModel.chat
    val scope = rememberCoroutineScope()
    val discordOpen = remember { mutableStateOf(readDiscordMergePending()) }
    val pending = SupportSession.pendingConversationId.value
    LaunchedEffect(pending) {
        if (pending != null) {
            SupportSession.pendingConversationId.value = null
            viewModel.open(pending)
        }
    }
    // On resume, and whenever a conversation or the list opens: the one load of what shows.
    LifecycleResumeEffect(chat.conversationId) {
        val id = chat.conversationId
        scope.launch { viewModel.refreshAfterResumeTask(id) }
        onPauseOrDispose {}
    }
    BackHandler(enabled = chat.conversationId.isNotEmpty()) { viewModel.close() }
    Column(Modifier.fillMaxSize()) {
        GamePageTopBar(chat.conversation?.title ?: stringResource(R.string.support_title), onBack = {
            if (chat.conversationId.isNotEmpty()) viewModel.close() else onBack()
        }) {
            TextButton(onClick = { discordOpen.value = true }) { Text(stringResource(R.string.debug_report_connect_discord)) }
        }
        chat.problem?.let { Text(stringResource(it), color = PluviaTheme.colors.accentWarning, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (chat.conversationId.isEmpty()) {
            ConversationList(viewModel.conversations, viewModel::open)
        } else {
            Conversation(viewModel, onStartDebugRun)
        }
    }
    DiscordLinkDialog(
        discordOpen.value,
        PrefManager.jalmeTraSignedIn.collectAsState().value,
        onOpenHere = { openAccountUrl(context, it) },
        onDismiss = {
            discordOpen.value = false
            PrefManager.discordMergePending = false
        },
    )
}

@Composable
private fun ConversationList(conversations: List<SupportApi.Conversation>, onOpen: (String) -> Unit) {
    if (conversations.isEmpty()) {
        Text(stringResource(R.string.support_no_conversations), modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(conversations, key = { it.id }) { conversation ->
            Column(Modifier.fillMaxWidth().clickable { onOpen(conversation.id) }.padding(16.dp)) {
                Text(conversation.title, style = MaterialTheme.typography.titleMedium)
                conversation.messages.lastOrNull()?.let { Text(it.text, maxLines = 1) }
            }
        }
    }
}

/** The entries of [conversation]: its messages, then what it waits for (support's answer, or the user's outcome). */
internal fun chatItems(conversation: SupportApi.Conversation?): List<ChatItem> {
    val messages = conversation?.messages.orEmpty()
    val last = messages.lastOrNull() ?: return emptyList()
    val waiting = when {
        last.author == USER -> ChatItem.Analysing(first = messages.none { it.author != USER })
        conversation?.solved == null -> ChatItem.OutcomePrompt
        else -> null
    }
    return messages.map { ChatItem.Entry(it) } + listOfNotNull(waiting)
}

@Composable
private fun Conversation(viewModel: SupportViewModel, onStartDebugRun: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chat = viewModel.chat
    val appId = chat.conversation?.appId.orEmpty()
    val fixOpen = remember { mutableStateOf(false) }
    val fixBusy = remember { mutableStateOf(false) }
    val fixError = remember { mutableStateOf<String?>(null) }
    val upgradeReason = remember { mutableStateOf<String?>(null) }
    val applied = remember { mutableStateMapOf<Long, SupportSuggestionApplier.Result>() }
    LaunchedEffect(chat.conversationId) { pollSupportReplies(chat.conversationId, viewModel) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        UnsentReport(appId)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chatItems(chat.conversation), key = { it.key }) { item ->
                when (item) {
                    is ChatItem.Entry -> MessageCard(item.message, viewModel, applied[item.message.id], appId, onStartDebugRun) {
                        scope.launch {
                            val container = ContainerUtils.getContainer(context, appId)
                            applied[item.message.id] = SupportSuggestionApplier.applyEdits(
                                context, container, ContainerUtils.toContainerData(container), item.message.suggestion,
                                { _, _ -> }, {}, "support",
                            )
                        }
                    }
                    is ChatItem.Analysing -> Text(stringResource(if (item.first) R.string.support_analysing_first else R.string.support_analysing))
                    ChatItem.OutcomePrompt -> OutcomePrompt(chat.outcomeBusy, OutcomeSetter(viewModel))
                    ChatItem.RunCheck -> Unit
                }
            }
        }
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            OutlinedTextField(
                value = chat.draft,
                onValueChange = viewModel::updateDraft,
                label = { Text(stringResource(R.string.support_message_hint)) },
                enabled = !chat.sending,
                modifier = Modifier.weight(1f),
            )
            FocusableButton(stringResource(R.string.support_send), onClick = viewModel::send, enabled = !chat.sending && chat.draft.isNotBlank())
        }
        if (appId.isNotEmpty()) {
            TextButton(onClick = { fixError.value = null; fixOpen.value = true }) { Text(stringResource(R.string.support_fix_request_title)) }
        }
    }
    if (fixOpen.value) {
        val quotaFallback = stringResource(R.string.support_fix_quota_fallback)
        val failedText = stringResource(R.string.support_problem_failed)
        SupportFixRequestDialog(
            fixes = null,
            busy = fixBusy.value,
            error = fixError.value,
            onRun = {
                fixBusy.value = true
                scope.launch {
                    requestFix(
                        chat.conversationId, viewModel, appId, onStartDebugRun, quotaFallback, context, failedText,
                        fixOpen, fixBusy, fixError, upgradeReason,
                    )
                }
            },
            onDismiss = { fixOpen.value = false },
        )
    }
    upgradeReason.value?.let { SupportUpgradeDialog(reason = it, onDismiss = { upgradeReason.value = null }) }
}

/** A report of [appId] written but not sent, which can be deleted here. */
@Composable
private fun UnsentReport(appId: String) {
    if (appId.isEmpty()) return
    val context = LocalContext.current
    val report = remember(appId) { mutableStateOf(newestReportTask(context.applicationContext, appId)) }
    val dir = report.value ?: return
    val createdAt = remember(dir) { readReportHeaderTask(dir).optLong("createdAt") }
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Text(stringResource(R.string.support_unsent_report, DateFormat.getDateTimeInstance().format(Date(createdAt))), modifier = Modifier.weight(1f))
        TextButton(onClick = {
            deleteReportTask(dir)
            report.value = newestReportTask(context.applicationContext, appId)
        }) { Text(stringResource(R.string.delete)) }
    }
}

@Composable
private fun MessageCard(
    message: SupportApi.Message,
    viewModel: SupportViewModel,
    applied: SupportSuggestionApplier.Result?,
    appId: String,
    onRun: (String) -> Unit,
    onApply: () -> Unit,
) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(
                if (message.author == USER) stringResource(R.string.support_author_you) else stringResource(R.string.support_author_support),
                style = MaterialTheme.typography.labelMedium,
            )
            markdownBlocks(message.text).forEach { block ->
                when (block) {
                    is MarkdownBlock.Paragraph -> Text(block.text)
                    is MarkdownBlock.Code -> Text(
                        block.code,
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            if (message.attachments.isNotEmpty()) {
                val download = remember(viewModel) { AttachmentDownloadHandler(viewModel, context) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    message.attachments.forEach { att ->
                        OutlinedFocusButton(att.name, onClick = { download(att) }, enabled = viewModel.downloadingUrl == null)
                    }
                }
            }
            if (message.suggestion.isNotEmpty()) {
                Text(stringResource(R.string.support_suggestion_title), style = MaterialTheme.typography.titleSmall)
                message.suggestion.forEach { edit ->
                    Text(listOfNotNull(edit.key, edit.child).joinToString(".") + " = " + (edit.value ?: "—"))
                }
                when (applied) {
                    null -> FocusableButton(stringResource(R.string.support_suggestion_apply), onClick = onApply, enabled = true)
                    SupportSuggestionApplier.Result.Done -> Text(stringResource(R.string.support_suggestion_applied))
                    SupportSuggestionApplier.Result.Failed -> Text(stringResource(R.string.support_suggestion_failed), color = PluviaTheme.colors.accentWarning)
                }
            }
            message.filesRequest?.let { FilesRequestCard(it, viewModel.chat.conversationId, appId) }
            message.component?.let { ComponentCard(it, appId, onRun) }
        }
    }
}

/** Support's request for files of the game: each item's state, and the buttons that send them. */
@Composable
private fun FilesRequestCard(request: SupportFilesRequest, conversationId: String, appId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locals = remember(request, appId) { request.items.map { localFileOf(context, appId, it) } }
    val states = remember(request) { mutableStateMapOf<Int, UploadState>() }
    val status = remember(request) { mutableStateOf<FilesStatus>(FilesStatus.Cancelled) }
    val uploadJob = remember(request) { mutableStateOf<Job?>(null) }
    val uploadable = locals.withIndex().filter { it.value.uploadable }
    Text(stringResource(R.string.support_files_request_title), style = MaterialTheme.typography.titleSmall)
    locals.forEachIndexed { i, local ->
        val state = when {
            states[i] == UploadState.SENDING -> R.string.support_uploading
            states[i] == UploadState.SENT -> R.string.support_files_sent
            states[i] == UploadState.FAILED -> R.string.support_files_failed
            local.file == null -> R.string.support_files_not_found
            local.tooLarge -> R.string.support_files_too_large
            else -> R.string.support_files_waiting
        }
        Text("${local.item.path}: ${stringResource(state)}")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilesRequestCardButtons(
            busy = uploadJob.value != null,
            uploadJob = uploadJob,
            listable = locals.withIndex().filter { it.value.listable },
            status = status,
            states = states,
            scope = scope,
            conversationId = conversationId,
            request = request,
            canList = true,
            appId = appId.ifEmpty { null },
            hasFiles = uploadable.isNotEmpty(),
            uploadable = uploadable,
            canUpload = true,
        )(this)
    }
}

/** A content package support suggests: install it (and run the game, when offered), or restore the setting from before. */
@Composable
private fun ComponentCard(component: SupportComponentApplier.Component, appId: String, onRun: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept per message (the list's items are keyed by message): a refetched message is a new object.
    val state = remember { mutableStateOf(SupportComponentApplier.State.IDLE) }
    val status = remember { mutableStateOf<ComponentStatus?>(null) }
    val confirm = remember { mutableStateOf<ComponentConfirm?>(null) }
    Text(stringResource(R.string.support_component_title, component.entry.name), style = MaterialTheme.typography.titleSmall)
    status.value?.let {
        Text(
            stringResource(
                when (it) {
                    ComponentStatus.Applied -> R.string.support_component_applied
                    is ComponentStatus.ApplyProblem -> R.string.support_component_apply_failed
                    ComponentStatus.Restored -> R.string.support_suggestion_restored
                    is ComponentStatus.RestoreProblem -> R.string.support_component_restore_failed
                },
            ),
        )
    }
    val busy = state.value == SupportComponentApplier.State.APPLYING || state.value == SupportComponentApplier.State.RESTORING
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ComponentCardButtons(component.run, confirm, canApply = !busy && appId.isNotEmpty(), canRestore = !busy, state = state)(this)
    }
    val action = confirm.value ?: return
    val restore = action == ComponentConfirm.RESTORE
    SupportConfirmDialog(
        title = stringResource(if (restore) R.string.support_suggestion_restore_confirm_title else R.string.support_component_confirm_title),
        runLabel = stringResource(
            when (action) {
                ComponentConfirm.RESTORE -> R.string.support_suggestion_restore_confirm
                ComponentConfirm.INSTALL_AND_RUN -> R.string.support_component_install_and_run
                ComponentConfirm.INSTALL -> R.string.support_component_install
            },
        ),
        onRun = {
            confirm.value = null
            scope.launch {
                if (restore) {
                    state.value = SupportComponentApplier.State.RESTORING
                    val result = SupportComponentApplier.restore(context, appId, component)
                    val done = result == SupportComponentApplier.Result.DONE
                    state.value = if (done) SupportComponentApplier.State.IDLE else SupportComponentApplier.State.APPLIED
                    status.value = if (done) ComponentStatus.Restored else ComponentStatus.RestoreProblem(result)
                } else {
                    state.value = SupportComponentApplier.State.APPLYING
                    val result = SupportComponentApplier.apply(context, appId, component)
                    val done = result == SupportComponentApplier.Result.DONE
                    state.value = if (done) SupportComponentApplier.State.APPLIED else SupportComponentApplier.State.IDLE
                    status.value = if (done) ComponentStatus.Applied else ComponentStatus.ApplyProblem(result)
                    if (done && action == ComponentConfirm.INSTALL_AND_RUN) onRun(appId)
                }
            }
        },
        onDismiss = { confirm.value = null },
        canRun = true,
    ) {
        Text(
            if (restore) {
                stringResource(R.string.support_suggestion_restore_confirm_message)
            } else {
                stringResource(R.string.support_component_confirm_message, component.entry.name)
            },
        )
    }
}

@Composable
private fun OutcomePrompt(busy: Boolean, onOutcome: (Boolean) -> Unit) {
    Column {
        Text(stringResource(R.string.support_outcome_question))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FocusableButton(stringResource(R.string.support_outcome_solved), onClick = { onOutcome(true) }, enabled = !busy)
            OutlinedFocusButton(stringResource(R.string.support_outcome_not_solved), onClick = { onOutcome(false) }, enabled = !busy)
        }
    }
}

/** The author of the user's own messages. */
private const val USER = "user"
