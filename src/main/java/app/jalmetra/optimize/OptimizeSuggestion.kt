package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.ContainerUtils
import timber.log.Timber

/**
 * The card's suggestion. Only a confident baseline run whose class is one of
 * [OptimizeCards.CLASSES] earns one; everything else returns null so the card
 * shows no fix.
 */
suspend fun suggestion(context: Context, appId: String): OptimizeController.Suggestion? =
  try {
    // With no container there is no baseline run to read, so no suggestion.
    if (!ContainerUtils.hasContainer(context, appId)) {
      null
    } else {
    val container = ContainerUtils.getContainer(context, appId)
    OptimizeController.baselineRun(container)
      ?.takeIf { it.confident == true && it.cls in OptimizeCards.CLASSES }
      ?.let { run ->
        val cap = OptimizeController.userFpsLimit(container, OptimizeStore(container.rootDir).read().active)
        val refresh = OptimizeController.refreshHz(context)
        OptimizeController.Suggestion(
          OptimizeCards.SUGGESTED_PROFILE,
          OptimizeTarget.hot(run, refresh, cap),
        )
      }
    }
  } catch (e: Exception) {
    // Any failure degrades to null, so the card shows no fix instead of failing.
    Timber.tag("Optimize").w(e, "Reading the optimize suggestion failed")
    null
  }
