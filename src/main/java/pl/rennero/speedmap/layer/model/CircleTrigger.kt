/*
 * A point trigger that is active while the current position lies inside a circle around a point.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.common.Length
import pl.rennero.speedmap.common.LengthUnit
import pl.rennero.speedmap.location.model.Circle
import pl.rennero.speedmap.location.model.Position

data class CircleTrigger(private val circle: Circle, override val type: PointTriggerType) : PointTrigger {

  /**
   * Converts the range to metres before building the circle, so any length unit may be given.
   */
  constructor(point: Position, range: Length, type: PointTriggerType) : this(Circle(point, range.convertValue(LengthUnit.Metre)), type)

  override fun isActive(currentPosition: Position): Boolean {
    return circle.contains(currentPosition)
  }
}
