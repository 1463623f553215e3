package app.jalmetra.service.ubisoft

/**
 * A Ubisoft cloud-save entity with its revision and save slots.
 */
data class UbisoftCloudEntity(
  val entityId: String,
  val revision: Int,
  val spaceId: String?,
  val slots: List<UbisoftCloudSlot>,
  val timestamp: String?,
  val pcName: String?
)
