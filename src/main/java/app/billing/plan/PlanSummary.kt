/*
 * Pairs a PlanType with a display title and an active flag.
 */
package app.billing.plan

class PlanSummary(var type: PlanType, var title: String, var active: Boolean)
