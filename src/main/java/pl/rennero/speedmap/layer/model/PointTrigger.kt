/*
 * Describes a typed trigger that decides whether a given position activates it.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.location.model.Position

interface PointTrigger {
    val type: PointTriggerType

    fun isActive(currentPosition: Position): Boolean
}
