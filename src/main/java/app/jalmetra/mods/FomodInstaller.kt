package app.jalmetra.mods

/** Parsed declarative FOMOD installer model. */
data class FomodInstaller(
    val moduleName: String,
    val requiredFiles: List<FomodFileMapping>,
    val steps: List<FomodStep>,
    val conditionalFileInstalls: List<FomodConditionalFileInstall> = emptyList(),
    val moduleDependencies: FomodDependencyExpression = FomodDependencyExpression(),
    val unsupportedWarnings: List<String> = emptyList(),
    val basePath: String = "",
)
