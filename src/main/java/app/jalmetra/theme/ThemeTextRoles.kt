package app.jalmetra.theme

/**
 * Theme-supplied text role colors and glow. `null` = no opinion
 * (built-in fallback).
 */
data class ThemeTextRoles(
  val heading: Int? = null,
  val subtitle: Int? = null,
  val glowColor: Int? = null,
  val glowDp: Float? = null,
) {
  /**
   * True only when every field is null, meaning the theme has no opinion on any role.
   */
  val isEmpty: Boolean get() = this == ThemeTextRoles()

  /** Per-field overlay of [top] above this role-set. */
  fun overlay(top: ThemeTextRoles) = ThemeTextRoles(
    heading = top.heading ?: heading,
    subtitle = top.subtitle ?: subtitle,
    glowColor = top.glowColor ?: glowColor,
    glowDp = top.glowDp ?: glowDp,
  )
}
