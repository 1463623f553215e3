// Stand-in for the container engine's program launcher (Box64/FEX, Wine and the guest processes
// they start), which can't run here. It keeps the project's side real: the environment a command
// gets is built from the container's settings, and every command is recorded with that
// environment; then it "exits" at once with no output, as a finished process would. The guest
// program it starts is recorded the same way, is a process of the session's WinHandler (on every
// CPU), and shows one window, named after its executable, until the session stops it.
package com.winlator.xenvironment.components;

import com.winlator.container.Container;
import com.winlator.core.envvars.EnvVars;
import com.winlator.winhandler.ProcessInfo;
import com.winlator.winhandler.WinHandler;
import com.winlator.xenvironment.EnvironmentComponent;
import com.winlator.xserver.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BionicProgramLauncherComponent extends EnvironmentComponent {
    /** A command as it would have been started: its text and full environment. */
    public static final class Run {
        public final String command;
        public final String[] environment;

        Run(String command, String[] environment) {
            this.command = command;
            this.environment = environment;
        }
    }

    private static final List<Run> RUNS = Collections.synchronizedList(new ArrayList<>());

    public final Container container;
    private final EnvVars envVars;
    private String guestExecutable;
    private Window guestWindow;

    public BionicProgramLauncherComponent(Container container) {
        this.container = container;
        this.envVars = container != null ? new EnvVars(container.getEnvVars()) : new EnvVars();
    }

    /** Every command started so far in this process, oldest first. */
    public static List<Run> runs() {
        synchronized (RUNS) {
            return new ArrayList<>(RUNS);
        }
    }

    public Container getContainer() { return container; }

    public EnvVars getEnvVars() { return envVars; }

    /** The Windows program [start] runs, as a path on this device. */
    public void setGuestExecutable(String path) { this.guestExecutable = path; }

    public String getFEXCorePreset() {
        return container != null ? container.getFEXCorePreset() : "";
    }

    /**
     * The environment a shell command in the container gets: the Wine prefix and home, the
     * container's variables, then [extra]; the names in [unset] are left out.
     */
    public EnvVars buildShellEnvVars(EnvVars extra, String[] unset) {
        if (container == null) return null;
        EnvVars env = new EnvVars();
        env.put("HOME", container.getRootDir().getPath());
        env.put("WINEPREFIX", new File(container.getRootDir(), ".wine").getPath());
        env.putAll(envVars);
        if (extra != null) env.putAll(extra);
        if (unset != null) for (String name : unset) env.remove(name);
        return env;
    }

    /** Records [command] with its environment and returns its (empty) output. */
    public String execShellCommand(String command, boolean wait, EnvVars extra, String... unset) {
        EnvVars env = buildShellEnvVars(extra, unset);
        RUNS.add(new Run(command, env != null ? env.toStringArray() : new String[0]));
        return "";
    }

    /** Records the guest program's command and maps its window. */
    @Override
    public void start() {
        if (guestExecutable == null) return;
        execShellCommand("wine \"" + guestExecutable + "\"", false, null);
        String name = new File(guestExecutable).getName();
        int pid = RUNS.size() + 100;
        WinHandler winHandler = WinHandler.getActiveInstance();
        if (winHandler != null) {
            winHandler.addProcess(new ProcessInfo(pid, name, (int) ((1L << Runtime.getRuntime().availableProcessors()) - 1), false));
        }
        guestWindow = new Window(name, pid);
        if (environment != null) environment.xServer.mapWindow(guestWindow);
    }

    /** Ends the guest program: its window goes. */
    @Override
    public void stop() {
        if (guestWindow != null && environment != null) environment.xServer.unmapWindow(guestWindow);
        guestWindow = null;
    }
}
