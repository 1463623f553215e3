package app.jalmetra.optimize

/**
 * A plan item rendered as plain text: string resource [res] with an optional [quantity],
 * format [args] and an optional [date].
 */
data class PlanText(val res: Int, val quantity: Int? = null, val args: List<Any> = emptyList(), val date: Long? = null)
