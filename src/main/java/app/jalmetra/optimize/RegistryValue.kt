package app.jalmetra.optimize

/** One registry value action. */
data class RegistryValue(
    val name: String,
    val type: String?,
    val data: String?,
    val delete: Boolean,
    val ladder: List<String>? = null,
    val lowerIs: String? = null,
    val down: Int? = null,
)
