// Stand-in for the container engine's program launcher (Box64/FEX, Wine and the guest processes
// they start), which can't run here. It keeps the project's side real: the environment a command
// gets is built from the container's settings, and every command is recorded with that
// environment; then it "exits" at once with no output, as a finished process would. The guest
// program it starts is recorded the same way, is a process of the session's WinHandler (on every
// CPU), and shows one window, named after its executable, until the session stops it. It stands in
// for SteamHost too, the Steam client in the container (see runSteamHost).
package com.winlator.xenvironment.components;

import com.winlator.container.Container;
import com.winlator.core.envvars.EnvVars;
import com.winlator.winhandler.ProcessInfo;
import com.winlator.winhandler.WinHandler;
import com.winlator.xenvironment.EnvironmentComponent;
import com.winlator.xserver.Window;

import app.jalmetra.PrefManager;
import app.jalmetra.utils.CustomGameScanner;
import app.jalmetra.utils.PreInstallSteps;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** An achievement the game unlocked, as SteamHost hears it: its api name and time (seconds). */
    public static final class AchievementUnlock {
        public final String apiName;
        public final long unlockTime;

        AchievementUnlock(String apiName, long unlockTime) {
            this.apiName = apiName;
            this.unlockTime = unlockTime;
        }
    }

    private static final List<AchievementUnlock> UNLOCKS = Collections.synchronizedList(new ArrayList<>());

    /** The game unlocks [apiName] (what a game does through Steam's API). */
    public static void unlockAchievement(String apiName) {
        UNLOCKS.add(new AchievementUnlock(apiName, System.currentTimeMillis() / 1000));
    }

    /** The achievements unlocked so far in this process, oldest first. */
    public static List<AchievementUnlock> achievementUnlocks() {
        synchronized (UNLOCKS) {
            return new ArrayList<>(UNLOCKS);
        }
    }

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

    /** Records the guest program's command and maps its window; SteamHost first signs in and starts the game. */
    @Override
    public void start() {
        if (guestExecutable == null) return;
        execShellCommand("wine \"" + guestExecutable + "\"", false, null);
        if (new File(guestExecutable).getName().equalsIgnoreCase("steamhost.exe")) {
            new Thread(this::runSteamHost, "steamhost").start();
        } else {
            startGuest(guestExecutable);
        }
    }

    /**
     * SteamHost, the Steam client in the container: it reports each step in its status file (in the
     * Wine prefix of the container in use, home/xuser), signs in at Steam with the sealed token it
     * was handed (STEAMHOST_TOKEN, sealed for STEAMHOST_PACKAGE), then starts the game from the
     * container's game folder, as its executable setting or the folder's first program says.
     */
    private void runSteamHost() {
        File status = new File(container.getRootDir().getParentFile(), "xuser/.wine/drive_c/Program Files (x86)/Steam/steamhost_status");
        writeStatus(status, "logon");
        if (!steamLogOn()) {
            writeStatus(status, "failed logon eresult=AccessDenied");
            return;
        }
        writeStatus(status, "launching");
        File dir = PreInstallSteps.INSTANCE.getGameDir(container);
        File exe = dir == null ? null : container.getExecutablePath().isEmpty()
            ? CustomGameScanner.INSTANCE.findExecutable(dir) : new File(dir, container.getExecutablePath());
        if (exe == null || !exe.isFile()) {
            writeStatus(status, "failed launch");
            return;
        }
        execShellCommand("wine \"" + exe.getPath() + "\"", false, null);
        startGuest(exe.getPath());
        writeStatus(status, "launched");
    }

    private boolean steamLogOn() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PrefManager.INSTANCE.getSteamApiBaseUrl() + "/hostlogon").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String body = new JSONObject().put("package", envVars.get("STEAMHOST_PACKAGE")).put("sealed_token", envVars.get("STEAMHOST_TOKEN")).toString();
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeStatus(File status, String line) {
        try {
            status.getParentFile().mkdirs();
            Files.write(status.toPath(), line.getBytes(StandardCharsets.UTF_8));
            // The app's watch reads the file every half second: each step stays for it to see.
            Thread.sleep(600);
        } catch (Exception ignored) {
        }
    }

    /** Starts [executable]: a process of the session's WinHandler with one window, named after it. */
    private void startGuest(String executable) {
        String name = new File(executable).getName();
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
