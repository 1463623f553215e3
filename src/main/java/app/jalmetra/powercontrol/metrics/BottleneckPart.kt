package app.jalmetra.powercontrol.metrics

/** One subsystem that can be the limiting factor for a frame. */
enum class BottleneckPart(val key: String, val label: String, val shortLabel: String) {
    CPU("cpu", "CPU", "CPU"),
    GPU("gpu", "GPU", "GPU"),
    /**
     * Short labels are used in joined verdicts, so GPU_THERMAL shortens to "GPU+HOT".
     */
    THERMAL("thermal", "THERMAL", "HOT"),
    CAPPED("capped", "FPS CAP", "CAP"),
    NONE("none", "NOTHING", "--"),
}
