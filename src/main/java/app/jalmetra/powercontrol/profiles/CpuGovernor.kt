package app.jalmetra.powercontrol.profiles

/** The cpufreq governors a power profile can run the CPU under, by their kernel names. */
enum class CpuGovernor(val governorName: String) {
    POWERSAVE("powersave"),
    SCHEDUTIL("schedutil"),
    CONSERVATIVE("conservative"),
    INTERACTIVE("interactive"),
    PERFORMANCE("performance"),
    ONDEMAND("ondemand"),
    WALT("walt"),
}
