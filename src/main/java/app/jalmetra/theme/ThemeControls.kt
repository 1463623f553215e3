/*
 * Holds optional colours, fills and an underline width for toggles, sliders, buttons and tabs,
 * with null meaning unset. overlay merges two instances field by field, keeping each non-null
 * value of top and falling back to this one otherwise, so in a chain of overlays the last non-null
 * value for each field wins.
 */
package app.jalmetra.theme

/**
 * Styling for interactive controls.
 */
data class ThemeControls(
    val toggleOn: ThemeFill? = null,
    val toggleOff: Int? = null,
    val thumbOn: Int? = null,
    val thumbOff: Int? = null,
    val sliderTrack: Int? = null,
    val sliderThumb: Int? = null,
    val buttonFill: ThemeFill? = null,
    val buttonFocusFill: ThemeFill? = null,
    val onButtonFocus: Int? = null,
    val buttonUnderlineColor: Int? = null,
    val buttonUnderlineDp: Float? = null,
    val tabFill: Int? = null,
    val onTab: Int? = null,
) {
    /**
     * Uses data-class equality with an all-null instance, so a ThemeFill that is present but empty
     * still counts as set.
     */
    val isEmpty: Boolean get() = this == ThemeControls()

    /** [top] overrides this field-by-field. */
    fun overlay(top: ThemeControls) = ThemeControls(
        toggleOn = top.toggleOn ?: toggleOn,
        toggleOff = top.toggleOff ?: toggleOff,
        thumbOn = top.thumbOn ?: thumbOn,
        thumbOff = top.thumbOff ?: thumbOff,
        sliderTrack = top.sliderTrack ?: sliderTrack,
        sliderThumb = top.sliderThumb ?: sliderThumb,
        buttonFill = top.buttonFill ?: buttonFill,
        buttonFocusFill = top.buttonFocusFill ?: buttonFocusFill,
        onButtonFocus = top.onButtonFocus ?: onButtonFocus,
        buttonUnderlineColor = top.buttonUnderlineColor ?: buttonUnderlineColor,
        buttonUnderlineDp = top.buttonUnderlineDp ?: buttonUnderlineDp,
        tabFill = top.tabFill ?: tabFill,
        onTab = top.onTab ?: onTab,
    )
}
