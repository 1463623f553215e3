// Stand-in for the ad service's boot ad, which is not rebuilt here: the backend's hero response
// may carry one, and nothing is shown for it.
package app.jalmetra.data

import kotlinx.serialization.Serializable

@Serializable
class BootAdItem
