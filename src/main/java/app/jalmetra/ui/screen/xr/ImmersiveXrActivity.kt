package app.jalmetra.ui.screen.xr

import androidx.activity.ComponentActivity

/**
 * The immersive (XR headset) game activity. Only its place in the component tree exists yet:
 * ImmersiveXrContent reads much more of it (see the README's not-yet-built list).
 */
class ImmersiveXrActivity : ComponentActivity()
