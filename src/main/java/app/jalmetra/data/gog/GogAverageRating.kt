package app.jalmetra.data.gog

/** A GOG product's average review rating, 0..5. */
data class GogAverageRating(val value: Double)
