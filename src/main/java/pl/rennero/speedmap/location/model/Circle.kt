/*
 * Points exactly radius away count as inside, because the haversine distance is compared directly.
 */
package pl.rennero.speedmap.location.model

import pl.rennero.speedmap.layer.model.haversine

data class Circle(val center: Position, val radius: Float) : GeoArea {
    override fun contains(position: Position): Boolean = center.haversine(position) <= radius
}
