package app.jalmetra

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.Configuration
import app.jalmetra.api.AccountApi
import app.jalmetra.billing.PlayBilling
import app.jalmetra.events.EventDispatcher
import app.jalmetra.shadercache.FossilizeManager
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.ui.theme.preloadThemeFont
import app.jalmetra.utils.AppExitRecorder
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import com.winlator.fexcore.FEXCoreManager
import com.winlator.widget.InputControlsView
import com.winlator.widget.XServerView
import com.winlator.xenvironment.XEnvironment
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Android creates this reflectively, so keep a public no-argument constructor.
 */
class PluviaApp : Hilt_PluviaApp(), Configuration.Provider {
    @Inject lateinit var gogGameDao: GOGGameDao

    @Inject lateinit var amazonGameDao: AmazonGameDao

    @Inject lateinit var appInfoDao: AppInfoDao

    @Inject lateinit var epicGameDao: EpicGameDao

    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** WorkManager starts on its first use with this (the shader cache's upload after a session). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        PrefManager.init(this)
        AccountApi.init(this)
        SoundPackManager.init(this)
        ThemeManager.init(this, ::preloadThemeFont)
        FEXCoreManager.init(this)
        // Play billing, on a Play install only (the upgrade dialog's Play plans and purchase).
        PlayBilling.init(this)
        // How the previous process ended, for what judges a session that never came back.
        startupScope.launch { AppExitRecorder.record(this@PluviaApp) }
        // The shared shader pools of the installed games are checked once the app has settled.
        startupScope.launch { FossilizeManager.checkPoolsAtStart(this@PluviaApp, appInfoDao, gogGameDao, epicGameDao, amazonGameDao) }
    }

    companion object {
        /** The app-wide event bus. */
        val events = EventDispatcher()

        /** The device's own screen size as "WxH", set by the activity when it starts. */
        var nativeDisplaySize: String? = null

        /** The running game session, while one runs; screens that read it follow it. */
        var xEnvironment: XEnvironment? by mutableStateOf(null)

        /** The view the running session draws on, while the in-game screen shows it. */
        @Volatile
        var xServerView: XServerView? = null

        /** The on-screen controls the web player shows over a game's page, while it shows them. */
        @Volatile
        var inputControlsView: InputControlsView? = null
    }
}
