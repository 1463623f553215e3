// Stand-in for the bridge that serves the headset's VR runtime to a Windows game. It needs a
// headset session, which this build never has (see XrNative), so none is started.
package app.jalmetra.ui.screen.xr.windows

class WindowsVrRuntimeService {
    fun onGuestProcessError(error: String) = Unit
}
