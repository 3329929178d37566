/*
 * Plan billing periods, with None for no period.
 */
package app.billing.plan

enum class PlanType {
    None,
    Monthly,
    Yearly
}
