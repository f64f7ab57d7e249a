@file:JvmName("LayerCheckConditionKt")

package pl.rennero.speedmap.layer.model

fun LayerCheckCondition(vararg conditions: LayerCheckCondition): AllLayerCheckCondition = AllLayerCheckCondition(conditions.toList())

fun someConditions(vararg conditions: LayerCheckCondition): SomeLayerCheckCondition = SomeLayerCheckCondition(conditions.toList())
