/*
 * Maps each Xbox controller button, bumper, menu key and d-pad to its drawable resource id, so
 * that screens drawing input hints can name a glyph by its button rather than by its resource.
 */
package app.jalmetra.ui.icons

import app.jalmetra.R

/** Controller glyphs, as drawable resources. */
object InputIcons {
    object Xbox {
        val buttonColorA = R.drawable.xbox_button_color_a
        val buttonColorB = R.drawable.xbox_button_color_b
        val buttonColorX = R.drawable.xbox_button_color_x
        val buttonColorY = R.drawable.xbox_button_color_y
        val lb = R.drawable.xbox_lb
        val rb = R.drawable.xbox_rb
        val menu = R.drawable.xbox_menu
        val view = R.drawable.xbox_view
        val guide = R.drawable.xbox_guide
        val dpad = R.drawable.xbox_dpad
    }
}
