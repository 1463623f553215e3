package app.jalmetra

import app.jalmetra.api.AccountApi
import app.jalmetra.events.EventDispatcher
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.ui.theme.preloadThemeFont
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import javax.inject.Inject

/**
 * Android creates this reflectively, so keep a public no-argument constructor.
 */
class PluviaApp : Hilt_PluviaApp() {
    @Inject lateinit var gogGameDao: GOGGameDao

    @Inject lateinit var amazonGameDao: AmazonGameDao

    @Inject lateinit var appInfoDao: AppInfoDao

    @Inject lateinit var epicGameDao: EpicGameDao

    override fun onCreate() {
        super.onCreate()
        PrefManager.init(this)
        AccountApi.init(this)
        SoundPackManager.init(this)
        ThemeManager.init(this, ::preloadThemeFont)
    }

    companion object {
        /** The app-wide event bus. */
        val events = EventDispatcher()

        /** The device's own screen size as "WxH", set by the activity when it starts. */
        var nativeDisplaySize: String? = null
    }
}
