/*
 * Path points held as an explicit list of positions, with the transit radius undefined by default.
 */
package pl.rennero.speedmap.location.model

data class ExactPoints(
    override val points: List<Position>,
    override val transitRadius: Double = Position.UNDEFINED_TRANSIT_RADIUS
) : PathPoints()
