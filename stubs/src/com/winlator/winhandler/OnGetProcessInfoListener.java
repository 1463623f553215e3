// Stand-in for the engine's reply listener: one call per process of a listing, [index] of
// [numProcesses]; a listing of none calls once with a count of 0 and no process.
package com.winlator.winhandler;

public interface OnGetProcessInfoListener {
    void onGetProcessInfo(int index, int numProcesses, ProcessInfo processInfo);
}
