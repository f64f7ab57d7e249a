/*
 * A geographic point with latitude, longitude and an optional transit radius, built directly or
 * parsed from a double array.
 */
package pl.rennero.speedmap.location.model

data class Position @JvmOverloads constructor(
    val lat: Double,
    val lon: Double,
    val transitRadius: Double = UNDEFINED_TRANSIT_RADIUS
) {
    companion object {
        const val UNDEFINED_TRANSIT_RADIUS = -1.0 // not defined
        const val AUTO_INFERRED_TRANSIT_RADIUS = -2.0

        @JvmStatic
        fun parse(xy: DoubleArray): Position {
            // Any other array length throws IllegalArgumentException.
            require(xy.size in 2..3) { "Geo point should have 2 or 3 double values [lat, lon, [transitRadius in metre]]" }
            // For example, [52.2, 21.0] gives a transitRadius of -1.0 (UNDEFINED_TRANSIT_RADIUS).
            return Position(xy[0], xy[1], if (xy.size == 3) xy[2] else UNDEFINED_TRANSIT_RADIUS)
        }
    }
}
