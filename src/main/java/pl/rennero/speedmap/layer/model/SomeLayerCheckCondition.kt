/*
 * Combines conditions with a logical OR, so a check runs if any inner condition allows it.
 */
package pl.rennero.speedmap.layer.model

data class SomeLayerCheckCondition(val conditions: List<LayerCheckCondition>) :
    LayerCheckCondition {
    constructor(vararg conditions: LayerCheckCondition) : this(listOf(*conditions))

    /**
     * An empty list never allows a check.
     */
    override fun shouldCheck(
        current: LayerCheckState,
        previous: LayerCheckState
    ): Boolean =
        conditions.any { it.shouldCheck(current, previous) }
}
