package app.jalmetra.powercontrol.metrics

/**
 * One CPU cluster in the host big,LITTLE layout: the cpu core ids it owns and its
 * [CpuClusterLayout.BIG] / [CpuClusterLayout.LITTLE] / [CpuClusterLayout.PRIME] kind.
 */
class CpuClusterKind(val cores: List<Int>, val kind: String)
