// Stand-in for the container engine's running session (the X server, Wine and the processes it
// starts), which can't run here. The app's code only asks whether one exists
// (PluviaApp.xEnvironment), so it has no members yet.
package com.winlator.xenvironment;

public class XEnvironment {
}
