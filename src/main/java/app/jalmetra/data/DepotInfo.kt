package app.jalmetra.data

/** A depot of a Steam app as its PICS app info lists it: its manifest per branch, and the OS list and language it is for (blank: any). */
data class DepotInfo(val depotId: Int, val manifests: Map<String, Long>, val osList: String, val language: String)
