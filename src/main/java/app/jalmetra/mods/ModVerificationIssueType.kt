package app.jalmetra.mods

enum class ModVerificationIssueType { MISSING, MODIFIED, WRONG_CASE, AMBIGUOUS, STALE, OWNERSHIP }
