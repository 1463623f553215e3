package app.jalmetra.service.ea

import timber.log.Timber

// Request the licence, retrying after refreshing storefront external
// entitlements. Only a "not entitled" failure triggers the retry; any other
// failure is rethrown.
// On the retry the primary content id is tried first, then the other ids
// reported for the product (`contentIds`), until the licence server accepts
// one; if none does, the user is told how to link the accounts.
internal suspend fun resolveLicense(session: EaLaunchSession, creds: EaCredentials, fileHash: String): EaLicenseManager.License {
        EaLicenseManager.refreshExternalEntitlements(session.context, creds.userId)
        val first = runCatching {
            EaLicenseManager.request(session.context, session.contentId, fileHash)
        }
        // A null error means the first request succeeded, so its licence is returned without a
        // second refresh.
        val firstError = first.exceptionOrNull() ?: return first.getOrThrow()
        if (!EaLicenseManager.isNotEntitled(firstError)) throw firstError

        Timber.w("EA licence not entitled for ${session.contentId}; refreshing storefront entitlements and retrying")
        EaLicenseManager.refreshExternalEntitlements(session.context, creds.userId)

        // The primary id comes first and its duplicates are dropped so it is never requested
        // twice; with no other ids only the primary is retried.
        val candidates = listOf(session.contentId) + session.contentIds.filter { it != session.contentId }
        var license: EaLicenseManager.License? = null
        for (candidate in candidates) {
            val result = runCatching { EaLicenseManager.request(session.context, candidate, fileHash) }
            val error = result.exceptionOrNull()
            if (error == null) {
                license = result.getOrThrow()
                Timber.i("EA licence granted under content id $candidate")
                break
            }
            // Messages are cut to 160 characters.
            Timber.w("EA licence for content id $candidate: ${error.message?.take(160)}")
            // Any other failure ends the loop at once, leaving later ids untried.
            if (!EaLicenseManager.isNotEntitled(error)) throw error
        }

        // Null here only when every candidate was refused as not entitled.
        return license
            ?: error(
                "EA account ${creds.displayName} has no entitlement for " +
                    "content ${session.contentId} (tried ${session.contentIds.size} ids). Link your " +
                    "Steam account to this EA account at " +
                    "https://myaccount.ea.com/cp-ui/connections/index, then launch again.",
            )
    }
