/*
 * Describes one map layer as an optional type and label over its points, and supplies the
 * haversine great-circle distance that the distance check condition relies on.
 */
package pl.rennero.speedmap.layer.model

import androidx.annotation.Keep
import java.lang.Math.asin
import java.lang.Math.cos
import java.lang.Math.pow
import java.lang.Math.sin
import java.lang.Math.sqrt
import pl.rennero.speedmap.location.model.LocationType
import pl.rennero.speedmap.location.model.Position

@Keep
data class MapLayer(
  val type: LocationType? = null,
  val label: String? = null,
  val points: List<LayerPoint> = emptyList()
) {

  constructor(type: LocationType, points: List<LayerPoint>) : this(type, null, points)

}

/**
 * Mean radius of Earth in meters
 */
const val EARTH_RAD_M = 6_372_800

/**
 * Great-circle distance in meters between two positions.
 */
fun Position.haversine(pointB: Position): Double {
    val pointA = this
    val latDelta = Math.toRadians(pointB.lat - pointA.lat)
    val lonDelta = Math.toRadians(pointB.lon - pointA.lon)

    // a is the squared half-chord, so for two points 1° of latitude apart, c is about 0.01745 rad
    // and the result is about 111.2 km.
    val a = pow(sin(latDelta / 2), 2.0) +
            pow(sin(lonDelta / 2), 2.0) * cos(Math.toRadians(pointA.lat)) * cos(Math.toRadians(pointB.lat))
    val c = 2 * asin(sqrt(a))
    return EARTH_RAD_M * c
}
