package pl.rennero.speedmap.layer.model

import androidx.annotation.Keep
import pl.rennero.speedmap.location.model.LocationType

@Keep
data class MapLayer(
  val type: LocationType? = null,
  val label: String? = null,
  val points: List<LayerPoint> = emptyList()
) {

  constructor(type: LocationType, points: List<LayerPoint>) : this(type, null, points)

}
