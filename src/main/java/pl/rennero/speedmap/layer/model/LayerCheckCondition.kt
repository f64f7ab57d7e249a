package pl.rennero.speedmap.layer.model

interface LayerCheckCondition {
  fun shouldCheck(current: LayerCheckState, previous: LayerCheckState): Boolean
}
