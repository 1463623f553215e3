package app.jalmetra.steamcontroller

/** Which physical stick a joystick action reads. */
enum class Stick { LEFT, RIGHT }
