// Stand-in for the engine's record of a guest process, as its Windows-side helper reports it.
package com.winlator.winhandler;

public class ProcessInfo {
    public final int pid;
    public final String name;
    /** The CPUs the process may run on, one bit each. */
    public int affinityMask;
    /** Whether it is a 32-bit program under WoW64. */
    public final boolean wow64Process;

    public ProcessInfo(int pid, String name, int affinityMask, boolean wow64Process) {
        this.pid = pid;
        this.name = name;
        this.affinityMask = affinityMask;
        this.wow64Process = wow64Process;
    }
}
