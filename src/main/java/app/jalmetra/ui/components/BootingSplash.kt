package app.jalmetra.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.jalmetra.data.BootAdItem
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

/**
 * The overlay over a starting game until its window shows: a spinner and what the launch is doing,
 * over the game's hero art ([imageLoader], its URL) when there is one. A [bootAd] is not shown
 * (the ad service is a stand-in).
 */
@Composable
fun BootingSplash(visible: Boolean, statusText: String, imageLoader: String? = null, bootAd: BootAdItem? = null) {
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        imageLoader?.let { url ->
            CoilImage(imageModel = { url }, modifier = Modifier.fillMaxSize(), imageOptions = ImageOptions(contentScale = ContentScale.Crop))
        }
        Column(
            Modifier.fillMaxSize().then(if (imageLoader == null) Modifier.background(MaterialTheme.colorScheme.background) else Modifier),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(statusText, color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
