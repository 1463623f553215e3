package app.jalmetra.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.dialog.AccountSignInDialog
import app.jalmetra.ui.component.dialog.DebugReportDialog
import app.jalmetra.ui.component.dialog.DebugReportSignInBenefits
import app.jalmetra.ui.component.dialog.DebugReportSignInHero
import app.jalmetra.ui.component.dialog.DiscordLinkDialog
import app.jalmetra.ui.component.dialog.debugReportUsesApp
import app.jalmetra.ui.component.dialog.openAccountUrl
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.support.SupportUpgradeDialog
import app.jalmetra.ui.screen.support.shareFile
import app.jalmetra.utils.DebugReportUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The game whose debug report was asked for (its page's options menu sets it); the host writes the report. */
internal val debugReportRequest = mutableStateOf<LibraryItem?>(null)

/**
 * The debug report's dialog over every screen: the report is written when a game asks for one,
 * then sent to the in-app assistant ([submitDebugReport], whose conversation opens on the support
 * screen) or posted to a Discord thread through the relay link, or shared as a file.
 */
@Composable
internal fun DebugReportHost(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(DebugReportDialogState()) }
    val accountPrompt = remember { mutableStateOf<String?>(null) }
    val useDiscord = remember { mutableStateOf(false) }
    val appChatEnabled = remember { mutableStateOf(false) }
    val discordOpen = remember { mutableStateOf(false) }
    val signedIn by PrefManager.jalmeTraSignedIn.collectAsState()
    val hasDiscordToken by PrefManager.discordRelayTokenPresent
    val request = debugReportRequest.value
    LaunchedEffect(request) {
        if (request == null) return@LaunchedEffect
        val dir = withContext(Dispatchers.IO) { DebugReportUtils.createReport(context, request.appId, request.name) }
        appChatEnabled.value = SupportApi.checkAvailability() == ApiResult.Success(true)
        state.value = DebugReportDialogState(visible = true, appId = request.appId, reportDir = dir.path)
        // Cleared once handled (clearing it restarts this effect), so the same game may ask again.
        debugReportRequest.value = null
    }
    val relay: () -> Unit = { scope.launch { relayDebugReport(context, state) } }
    DebugReportDialog(
        state = state.value,
        hasDiscordToken = hasDiscordToken,
        appChatEnabled = appChatEnabled.value,
        accountSignedIn = signedIn,
        useDiscord = useDiscord.value,
        sendProgress = null,
        onStateChange = { state.value = it },
        onSend = {
            val current = state.value.copy(errorKey = "sending")
            state.value = current
            SteamService.setKeepAlive(true)
            if (debugReportUsesApp(appChatEnabled.value, signedIn, hasDiscordToken, useDiscord.value)) {
                // On the main thread, where its navigation must run.
                scope.launch(Dispatchers.Main) { submitDebugReport(context, current, navController, relay, state, accountPrompt) }
            } else {
                relay()
            }
        },
        onShare = { scope.launch { shareDebugReport(context, state.value) } },
        onConnectDiscord = { discordOpen.value = true },
        onSignInForApp = { accountPrompt.value = "sign_in" },
        onUseDiscordChange = { useDiscord.value = it },
        onOpenThread = { state.value.threadUrl?.let { openAccountUrl(context, it) } },
        onDismiss = { state.value = state.value.copy(visible = false) },
    )
    AccountSignInDialog(
        visible = accountPrompt.value == "sign_in",
        onSignedIn = { accountPrompt.value = null },
        onDismiss = { accountPrompt.value = null },
        hero = { DebugReportSignInHero() },
        benefits = { DebugReportSignInBenefits() },
    )
    accountPrompt.value?.takeIf { it != "sign_in" }?.let { SupportUpgradeDialog(reason = it, onDismiss = { accountPrompt.value = null }) }
    DiscordLinkDialog(discordOpen.value, signedIn, onOpenHere = { openAccountUrl(context, it) }, onDismiss = { discordOpen.value = false })
}

/** Posts the report to a Discord thread through the relay link; the dialog then offers the thread. */
private suspend fun relayDebugReport(context: Context, state: MutableState<DebugReportDialogState>) {
    val current = state.value
    val dir = File(current.reportDir)
    val header = withContext(Dispatchers.IO) { writeDiscordHeader(dir, current) }
    val result = header?.let { SupportApi.relayReport(PrefManager.discordRelayToken, it, current.issueText, DebugReportUtils.logOf(dir)) }
    if (result is ApiResult.Success) {
        withContext(Dispatchers.IO) { finishDiscordReport(dir, context, current, header) }
        trackAiDebug("ai_debug_report_result", mapOf("result" to "success", "path" to "discord"))
        state.value = state.value.copy(errorKey = "success", threadUrl = result.data)
    } else {
        state.value = state.value.copy(errorKey = "error")
    }
    SteamService.setKeepAlive(false)
}

/** Shares the report (its header, the user's text and the run's log) as one text file. */
private suspend fun shareDebugReport(context: Context, current: DebugReportDialogState) {
    val dir = File(current.reportDir)
    val file = withContext(Dispatchers.IO) {
        File(context.cacheDir, "debug_reports/${dir.name}.txt").apply {
            parentFile?.mkdirs()
            writeText(DebugReportUtils.readHeader(dir).toString(2) + "\n\n" + current.issueText + "\n\n" + DebugReportUtils.logOf(dir)?.readText().orEmpty())
        }
    }
    context.shareFile(file)
}
