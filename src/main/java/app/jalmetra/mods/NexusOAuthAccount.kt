/*
 * Account id, name and roles, with premium status derived from the roles.
 */
package app.jalmetra.mods

internal data class NexusOAuthAccount(
    val id: String,
    val name: String,
    val membershipRoles: List<String> = emptyList(),
) {
    /**
     * Case-insensitive match on any of three role names; an empty role list yields false.
     */
    fun isPremium(): Boolean =
        membershipRoles.any {
            it.equals("premium", ignoreCase = true) ||
                it.equals("lifetime", ignoreCase = true) ||
                it.equals("lifetimepremium", ignoreCase = true)
        }
}
