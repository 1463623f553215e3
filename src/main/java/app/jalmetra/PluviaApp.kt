package app.jalmetra

import android.app.Application

/**
 * Android creates this reflectively, so keep a public no-argument constructor.
 */
class PluviaApp : Application()
