/*
 * An empty final class with no members, state or behavior.
 */
package app.jalmetra;

public final class PluviaApp_ComponentTreeDeps {}
