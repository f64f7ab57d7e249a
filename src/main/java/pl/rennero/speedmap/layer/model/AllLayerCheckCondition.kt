/*
 * Combines several check conditions so that a layer check runs only when every one of them agrees;
 * with no conditions, all() returns true.
 */
package pl.rennero.speedmap.layer.model

data class AllLayerCheckCondition(
  val conditions: List<LayerCheckCondition>
) : LayerCheckCondition {

  constructor(vararg conditions: LayerCheckCondition) : this(listOf(*conditions))

  override fun shouldCheck(current: LayerCheckState, previous: LayerCheckState): Boolean {
    return conditions.all { it.shouldCheck(current, previous) }
  }
}
