package app.jalmetra.service.ubisoft

/** A Ubisoft cloud-save failure, with an optional HTTP status. */
class UbisoftCloudException(
  message: String,
  val httpStatus: Int = 0,
  cause: Throwable? = null
) : Exception(message, cause)
