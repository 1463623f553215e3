package app.jalmetra.optimize

import kotlinx.coroutines.CoroutineScope

/**
 * Requests the next rung for a first-run offer and waits for the answer,
 * allowing the server 8 seconds.
 */
private suspend fun CoroutineScope.offerFirstResult(
    offer: OptimizeController.FirstOffer,
): NextRungResult? {
    // 8000L is in milliseconds, the 8-second allowance; a null answer is returned as is.
    return OptimizeApi.nextRung(offer.body, 8000L).await()
}
