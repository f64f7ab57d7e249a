/*
 * Defines how to decide, from the current and previous state, whether layers should be checked,
 * plus helpers that group several conditions into one.
 */
package pl.rennero.speedmap.layer.model

interface LayerCheckCondition {
  fun shouldCheck(current: LayerCheckState, previous: LayerCheckState): Boolean
}

fun LayerCheckCondition(vararg conditions: LayerCheckCondition): AllLayerCheckCondition = AllLayerCheckCondition(conditions.toList())

fun someConditions(vararg conditions: LayerCheckCondition): SomeLayerCheckCondition = SomeLayerCheckCondition(conditions.toList())
