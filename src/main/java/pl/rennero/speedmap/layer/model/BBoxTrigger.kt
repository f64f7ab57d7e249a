/*
 * A point trigger that is active while the current position lies inside a bounding box.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.location.model.BBox
import pl.rennero.speedmap.location.model.Position

data class BBoxTrigger(private val bbox: BBox, override val type: PointTriggerType) : PointTrigger {

  /**
   * Builds the box from its top-left and bottom-right corners.
   */
  constructor(topLeft: Position, bottomRight: Position, type: PointTriggerType) : this(BBox(topLeft, bottomRight), type)

  override fun isActive(currentPosition: Position): Boolean {
    return bbox.contains(currentPosition)
  }
}
