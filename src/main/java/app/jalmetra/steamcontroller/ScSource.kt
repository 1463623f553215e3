package app.jalmetra.steamcontroller

/**
 * The fixed set of physical controls a binding can originate from, each with its button bit,
 * display label and UI group.
 */
enum class ScSource(val bit: Int, val label: String, val group: String) {
    // Face buttons
    A(0x01, "A", "Face"),
    B(0x02, "B", "Face"),
    X(0x04, "X", "Face"),
    Y(0x08, "Y", "Face"),

    // Bumpers and shoulder triggers
    LEFT_BUMPER(0x00080000, "Left Bumper (L1)", "Bumpers"),
    /**
     * Each entry holds a single set bit that no other entry uses, so a combined mask can be tested
     * per entry with an AND. Any new entry needs a bit that is still free.
     */
    RIGHT_BUMPER(0x00000200, "Right Bumper (R1)", "Bumpers"),
    LEFT_TRIGGER_CLICK(0x08000000, "Left Trigger (full pull)", "Bumpers"),
    RIGHT_TRIGGER_CLICK(0x00800000, "Right Trigger (full pull)", "Bumpers"),

    // D-pad
    DPAD_UP(0x00002000, "D-Pad Up", "D-Pad"),
    DPAD_DOWN(0x00000400, "D-Pad Down", "D-Pad"),
    DPAD_LEFT(0x00001000, "D-Pad Left", "D-Pad"),
    DPAD_RIGHT(0x00000800, "D-Pad Right", "D-Pad"),

    // Stick and trackpad clicks
    LEFT_STICK_CLICK(0x00008000, "Left Stick Click (L3)", "Sticks/Pads"),
    RIGHT_STICK_CLICK(0x00000020, "Right Stick Click (R3)", "Sticks/Pads"),
    LEFT_PAD_CLICK(0x04000000, "Left Pad Click", "Sticks/Pads"),
    RIGHT_PAD_CLICK(0x00400000, "Right Pad Click", "Sticks/Pads"),

    // Menu cluster
    START(0x00000040, "Start", "Menu"),
    BACK(0x00004000, "Back / Select", "Menu"),

    // Rear paddles
    REAR_RIGHT_TOP(0x00000080, "Rear Paddle R4", "Rear Paddles"),
    /**
     * Declaration order, not bit value, sets ordinal and entries order. Here R4 and R5 sit below
     * L4 and L5 in value.
     */
    REAR_RIGHT_BOTTOM(0x00000100, "Rear Paddle R5", "Rear Paddles"),
    REAR_LEFT_TOP(0x00020000, "Rear Paddle L4", "Rear Paddles"),
    REAR_LEFT_BOTTOM(0x00040000, "Rear Paddle L5", "Rear Paddles"),

    // Grips
    LEFT_GRIP(0x20000000, "Left Grip", "Grips"),
    RIGHT_GRIP(0x10000000, "Right Grip", "Grips"),
}
