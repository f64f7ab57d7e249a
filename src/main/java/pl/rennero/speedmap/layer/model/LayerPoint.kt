/*
 * A route location on a layer with its optional triggers, which @Keep preserves during code
 * shrinking.
 */
package pl.rennero.speedmap.layer.model

import androidx.annotation.Keep
import pl.rennero.speedmap.location.model.DefinedLocation
import pl.rennero.speedmap.location.model.RouteLocation

@Keep
data class LayerPoint(val location: RouteLocation<DefinedLocation>, val triggers: List<PointTrigger>? = null)
