/*
 * Ties one session's display to the native gamescope injector. The constructor opens a
 * GamescopeCommandQueue session. start() launches the injector under the container's tmp/xdg-run
 * directory, then a daemon thread polls display info; only after gamescope answers does that
 * thread mark the session applicable and apply compositor affinity. stop() tears everything down,
 * while pause() and resume() suspend the injector and toggle applicability without closing the
 * session.
 */
package app.jalmetra.display;

import app.jalmetra.powercontrol.PowerManager;

import com.winlator.container.Container;
import com.winlator.xenvironment.EnvironmentComponent;
import com.winlator.xenvironment.ImageFs;

import java.io.File;

import timber.log.Timber;

/**
 * Drives the native gamescope injector and its command queue session for one app session.
 */
public class GamescopeServerComponent extends EnvironmentComponent {
    private final int sessionId;
    private final File xdgRunDir;
    /**
     * Written under the object lock and rechecked under it by the poll thread, so a stop that
     * races a late answer never marks the session applicable.
     */
    private volatile boolean stopped = false;
    /**
     * Lets resume() skip marking the session applicable while gamescope has not answered yet.
     */
    private volatile boolean connected = false;

    public GamescopeServerComponent(File filesDir, ImageFs imageFs, Container container) {
        sessionId = GamescopeCommandQueue.beginSession(
            GamescopeSettings.gamescopeDir(filesDir),
            GamescopeSettings.x11DisplayPath(imageFs.getRootDir()),
            GamescopeSettings.fromContainer(container));
        xdgRunDir = new File(imageFs.getRootDir().getPath(), "tmp/xdg-run");
    }

    @Override
    public void start() {
        int rc = JalmeTraDrm.nativeInjectorStart(xdgRunDir.getAbsolutePath(), "gamescope-0");
        if (rc != 0) {
            Timber.w("JalmeTraDrm.nativeInjectorStart failed: %d", rc);
            // No poll thread starts on failure, so the session is never marked applicable.
            return;
        }
        Thread waiter = new Thread(this::awaitConnected, "gamescope-reapply");
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Polls nativeDisplayInfo until gamescope answers, then marks the session applicable and
     * applies the compositor affinity. Bound by START_POLL_TRIES so a missed connect gives up
     * rather than leaking a thread.
     */
    private void awaitConnected() {
        // With 120 tries and 250 ms between them, the wait gives up after about 30 seconds.
        for (int i = 0; i < START_POLL_TRIES && !stopped; i++) {
            if (gamescopeAnswered()) {
                synchronized (this) {
                    if (stopped) return;
                    connected = true;
                    GamescopeCommandQueue.setApplicable(sessionId, true);
                    PowerManager.applyCompositorAffinity("gamescope session start");
                }
                return;
            }
            try {
                Thread.sleep(START_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Ready once the display info reports non-zero features or a named connector.
     */
    private static boolean gamescopeAnswered() {
        String info = JalmeTraDrm.nativeDisplayInfo();
        if (info == null || info.isEmpty()) return false;
        // Example: "features=0x0;connector=" yields false, while "features=0x3" yields true;
        // fields without '=' are skipped.
        for (String field : info.split(";")) {
            int eq = field.indexOf('=');
            if (eq < 0) continue;
            String key = field.substring(0, eq);
            String value = field.substring(eq + 1);
            if (key.equals("features") && !value.equals("0x0")) return true;
            if (key.equals("connector") && !value.isEmpty()) return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // Taking the lock makes stop wait for a poll thread that is already inside its apply
        // block.
        synchronized (this) { stopped = true; }
        GamescopeCommandQueue.reset();
        JalmeTraDrm.nativeInjectorStop();
        PowerManager.releaseCompositorAffinity("gamescope session end");
    }

    public void pause() {
        GamescopeCommandQueue.setApplicable(sessionId, false);
        JalmeTraDrm.nativeInjectorSetSuspended(true);
    }

    public void resume() {
        JalmeTraDrm.nativeInjectorSetSuspended(false);
        if (connected) GamescopeCommandQueue.setApplicable(sessionId, true);
    }

    private static final int START_POLL_TRIES = 120;
    private static final long START_POLL_MS = 250;
}
