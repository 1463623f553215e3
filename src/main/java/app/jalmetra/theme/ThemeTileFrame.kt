package app.jalmetra.theme

/**
 * A themed replacement for the carousel tile's artwork frame.
 *
 * [image] is the frame image path and [mask] an optional mask image.
 * The inset fields place the art within the tile as fractions of its
 * size (0..1).
 */
data class ThemeTileFrame(
  val image: String,
  val mask: String? = null,
  val insetLeft: Float = 0f,
  val insetTop: Float = 0f,
  val insetWidth: Float = 1f,
  val insetHeight: Float = 1f,
)
