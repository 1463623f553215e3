/*
 * Names two plan tiers, BASIC and PRO, as a fixed enum.
 */
package app.jalmetra.optimize

enum class PlanName {
    BASIC, PRO
}
