/*
 * Allow-or-avoid choice for a road feature, where Allow maps truly to true.
 */
package pl.rennero.speedmap.routing.model

enum class Restriction(override val truly: Boolean) : BooleanEnum {
    Allow(true),
    Avoid(false)
}
