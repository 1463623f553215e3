package app.jalmetra.ui

import com.posthog.PostHog

/** Reports a step of the AI debug flow (reports, Discord relay) to analytics. */
internal fun trackAiDebug(event: String, properties: Map<String, Any?>) = PostHog.capture(event, properties)
