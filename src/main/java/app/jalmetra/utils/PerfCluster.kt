package app.jalmetra.utils

/** One CPU cluster: its core indices and maximum frequency in kHz. */
class PerfCluster(val cores: IntArray, val maxKhz: Long)
