/*
 * Sealed base exposing a list of positions plus one transit radius.
 */
package pl.rennero.speedmap.location.model

sealed class PathPoints {
    abstract val points: List<Position>
    abstract val transitRadius: Double
}
