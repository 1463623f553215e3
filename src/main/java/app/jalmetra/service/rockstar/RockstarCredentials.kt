package app.jalmetra.service.rockstar

/**
 * Rockstar Games credentials for a signed-in account.
 *
 * @param scAuthToken `SCAuthToken` value
 * @param obtainedAt When the token was obtained
 * @param nickname Display nickname
 * @param rockstarId Rockstar ID
 * @param loginGuid Login GUID
 * @param rememberedMachineToken Remembered machine token
 * @param launcherTicket Launcher ticket for the current session
 */
data class RockstarCredentials(
    val scAuthToken: String,
    val obtainedAt: Long,
    val nickname: String,
    val rockstarId: String,
    val loginGuid: String = "",
    val rememberedMachineToken: String = "",
    val launcherTicket: String = "",
)
