/*
 * Bounds are inclusive; topLeft must have the larger latitude and the smaller longitude, otherwise
 * contains is false everywhere.
 */
package pl.rennero.speedmap.location.model

data class BBox(val topLeft: Position, val bottomRight: Position) : GeoArea {
    override fun contains(position: Position): Boolean =
        position.lat <= topLeft.lat && position.lat >= bottomRight.lat &&
                position.lon >= topLeft.lon && position.lon <= bottomRight.lon
}
