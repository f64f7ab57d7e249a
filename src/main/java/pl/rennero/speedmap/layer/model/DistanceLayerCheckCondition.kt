/*
 * Asks for a layer check once the great-circle distance between the previous and current states
 * reaches a minimum in metres.
 */
package pl.rennero.speedmap.layer.model

import kotlin.jvm.JvmStatic

import pl.rennero.speedmap.common.Length
import pl.rennero.speedmap.common.LengthUnit

data class DistanceLayerCheckCondition(val minDistanceInMetre: Float) : LayerCheckCondition {

  /**
   * Defaults to 100 metres, and a length in any other unit is converted to metres.
   */
  constructor(minDistanceDelta: Length = DEFAULT_REFRESH_MIN_DISTANCE) : this(minDistanceDelta.convertValue(LengthUnit.Metre))

  companion object {

    val DEFAULT_REFRESH_MIN_DISTANCE = Length(100F, LengthUnit.Metre)

    /**
     * @return distance between two points in metres
     */
    @JvmStatic
    fun distance(current: LayerCheckState, previous: LayerCheckState): Double {
      return current.position.haversine(previous.position)
    }
  }

  override fun shouldCheck(current: LayerCheckState, previous: LayerCheckState): Boolean {
    // The comparison is inclusive, so moving exactly 100 m against a 100 m minimum returns true.
    return distance(current, previous) >= minDistanceInMetre
  }
}
