package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/**
 * Swap [id] with its neighbour within its group: custom themes only move among custom,
 * the others only among the others.
 */
suspend fun move(up: Boolean, id: String) =
	op("move theme order") {
		mutex.withLock {
			val list = entries
			val i = list.indexOfFirst { it.id == id }
			val j = if (up) i - 1 else i + 1
			// An unknown id gives i = -1; this return also covers moving past either end.
			if (i < 0 || j < 0 || j >= list.size) return@withLock
			// Neighbours in different groups are not swapped, so a theme never crosses the custom
			// boundary.
			if (list[i].custom != list[j].custom) return@withLock
			val tmp = list[i]; list[i] = list[j]; list[j] = tmp
			saveLocked()
			recomputeLocked()
		}
	}.getOrThrow()
