package app.jalmetra.mods

data class ModVerificationIssue(
    val type: ModVerificationIssueType,
    val targetPath: String,
    val detail: String,
    val installId: String = "",
)
