/*
 * Runs the compile batch script under Wine through cmd /c with the given launcher, environment and
 * names to unset, and returns the launcher's String result.
 */
package app.jalmetra.utils

import com.winlator.core.envvars.EnvVars
import com.winlator.xenvironment.components.BionicProgramLauncherComponent

private fun runCompileScript(
    launcher: BionicProgramLauncherComponent,
    env: EnvVars,
    unset: Array<String>,
): String = launcher.execShellCommand(
    "wine cmd /c C:\\users\\xuser\\AppData\\Local\\fex-emu\\jalmetra\\compile.bat",
    true,
    env,
    *unset,
)
