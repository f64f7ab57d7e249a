/*
 * Restriction strictness, where Soft maps truly to true and Strict to false.
 */
package pl.rennero.speedmap.routing.model

enum class RouteRestrictionsPenalty(override val truly: Boolean) : BooleanEnum {
    Strict(false),
    Soft(true)
}
