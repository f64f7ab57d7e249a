/*
 * Holds the map layers and an optional check condition.
 */
package pl.rennero.speedmap.layer.model

import androidx.annotation.Keep

@Keep
data class LayersConfig(
  val layers: List<MapLayer> = emptyList(),
  val checkCondition: LayerCheckCondition? = null
) {
  /**
   * This value is fixed, and because it is declared in the body, equals, hashCode and copy ignore
   * it.
   */
  val version: String = "1.5.0"

  constructor(layers: List<MapLayer>) : this(layers, null)

  companion object {
    const val EXTRAS_KEY = "Layers"
  }
}
