package app.jalmetra.xupermax

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.jalmetra.R
import app.jalmetra.utils.UpdateInfo
import app.jalmetra.utils.UpdateInstaller
import kotlinx.coroutines.launch

/**
 * The import activity, opened from home's menu. So far it holds the app's update: on opening it
 * checks for a newer release ([checkForUpdate]); Download fetches it with its progress
 * ([downloadUpdate]) and hands it to Android's installer.
 */
class ImportActivity : ComponentActivity() {
    lateinit var progressBar: ProgressBar
    private lateinit var status: TextView
    private lateinit var action: Button
    private var update: UpdateInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        status = TextView(this)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        action = Button(this).apply { visibility = View.GONE }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(status)
            addView(progressBar)
            addView(action)
        })
        checkUpdate()
    }

    /** Checks for a newer release and offers it; a failed check offers to try again. */
    fun checkUpdate() {
        status.text = getString(R.string.xupermax_update_checking)
        action.visibility = View.GONE
        lifecycleScope.launch {
            val info = runCatching { checkForUpdate() }.getOrNull()
            update = info
            when {
                info == null -> offer(R.string.xupermax_update_check_failed, R.string.xupermax_update_retry, CheckUpdateRetryAction(this@ImportActivity))
                info.available -> offer(R.string.update_available, R.string.xupermax_update_download) { startDownload() }
                else -> offer(R.string.xupermax_update_none, R.string.xupermax_update_recheck, CheckUpdateRecheckAction(this@ImportActivity))
            }
        }
    }

    private fun startDownload() {
        val info = update ?: return
        action.visibility = View.GONE
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        status.text = getString(R.string.xupermax_update_downloading)
        lifecycleScope.launch {
            val result = downloadUpdate(info)
            progressBar.visibility = View.GONE
            when (result) {
                UpdateInstaller.Result.Installing -> status.text = getString(R.string.xupermax_update_installer)
                UpdateInstaller.Result.NeedsPermission ->
                    offer(R.string.xupermax_update_permission_detail, R.string.xupermax_update_download) { startDownload() }
                UpdateInstaller.Result.NoSpace -> offer(R.string.xupermax_update_space, R.string.xupermax_update_retry) { startDownload() }
                UpdateInstaller.Result.VerifyFailed -> offer(R.string.xupermax_update_verify, R.string.xupermax_update_retry) { startDownload() }
                is UpdateInstaller.Result.Failed -> offer(R.string.xupermax_update_check_failed, R.string.xupermax_update_retry, CheckUpdateAction(this@ImportActivity))
            }
        }
    }

    private fun offer(message: Int, label: Int, onClick: () -> Unit) {
        status.text = getString(message)
        action.text = getString(label)
        action.setOnClickListener { onClick() }
        action.visibility = View.VISIBLE
    }
}
