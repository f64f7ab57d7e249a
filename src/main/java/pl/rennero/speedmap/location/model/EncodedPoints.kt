/*
 * Path points kept as an encoded polyline string, decoded at the given precision, which defaults
 * to 5.
 */
package pl.rennero.speedmap.location.model

import pl.rennero.speedmap.location.PolylineEncoder

data class EncodedPoints(
    val encodedPoints: String,
    val precision: Int = 5,
    override val transitRadius: Double = Position.UNDEFINED_TRANSIT_RADIUS
) : PathPoints() {
    /**
     * Decoded again on every read and never cached, so each access repeats the full decoding.
     */
    override val points: List<Position>
        get() = PolylineEncoder.decodePolyline(encodedPoints, precision)
}
