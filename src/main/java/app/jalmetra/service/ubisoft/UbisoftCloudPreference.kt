package app.jalmetra.service.ubisoft

/** Preferred origin for a cloud-save sync: none, the local copy, or the remote one. */
enum class UbisoftCloudPreference { NONE, LOCAL, REMOTE }
