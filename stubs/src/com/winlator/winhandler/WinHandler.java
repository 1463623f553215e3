// Stand-in for the engine's WinHandler, which lists and steers the guest's processes through a
// helper it runs inside Wine; no guest runs here. It keeps the processes the launcher stand-in
// starts, lists them to its observers and sets the affinity it is asked for.
package com.winlator.winhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WinHandler {
    private static volatile WinHandler activeInstance;

    private final List<ProcessInfo> processes = new CopyOnWriteArrayList<>();
    private final List<OnGetProcessInfoListener> observers = new CopyOnWriteArrayList<>();

    /** The running session's handler; null while none runs. */
    public static WinHandler getActiveInstance() { return activeInstance; }

    public void start() { activeInstance = this; }

    public void stop() {
        if (activeInstance == this) activeInstance = null;
    }

    /** A process the guest started. */
    public void addProcess(ProcessInfo process) { processes.add(process); }

    public List<ProcessInfo> getProcesses() { return new ArrayList<>(processes); }

    public void addProcessInfoObserver(OnGetProcessInfoListener listener) { observers.add(listener); }

    public void removeProcessInfoObserver(OnGetProcessInfoListener listener) { observers.remove(listener); }

    /** Lists the guest's processes to the observers. */
    public void listProcesses() {
        List<ProcessInfo> listed = getProcesses();
        for (OnGetProcessInfoListener observer : observers) {
            if (listed.isEmpty()) observer.onGetProcessInfo(0, 0, null);
            for (int i = 0; i < listed.size(); i++) observer.onGetProcessInfo(i, listed.size(), listed.get(i));
        }
    }

    /** The engine hands the virtual gamepad to the guest's games; no guest runs here to take it. */
    public void sendGamepadState(com.winlator.inputcontrols.GamepadState state) {}

    public void setProcessAffinity(int pid, int affinityMask) {
        for (ProcessInfo process : processes) if (process.pid == pid) process.affinityMask = affinityMask;
    }
}
