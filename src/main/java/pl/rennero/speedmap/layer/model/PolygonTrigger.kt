/*
 * A trigger that is active when Polygon.contains accepts the position; it can also be built from a
 * plain list of points.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.location.model.Polygon
import pl.rennero.speedmap.location.model.Position

data class PolygonTrigger(
    private val poly: Polygon,
    override val type: PointTriggerType
) : PointTrigger {

    constructor(points: List<Position>, type: PointTriggerType) :
            this(Polygon(points), type)

    override fun isActive(currentPosition: Position): Boolean = poly.contains(currentPosition)
}
