/*
 * A snapshot of movement that check conditions compare against the previous one.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.location.model.Position

data class LayerCheckState(val position: Position, val speed: Double, val heading: Double, val time: Long)
