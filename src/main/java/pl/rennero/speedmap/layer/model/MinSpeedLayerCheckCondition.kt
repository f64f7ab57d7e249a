/*
 * Allows a layer check only when the current speed reaches at least a fixed threshold.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.common.Speed
import pl.rennero.speedmap.common.SpeedUnit

data class MinSpeedLayerCheckCondition(
    val metrePerSecond: Float
) : LayerCheckCondition {

    constructor(minPeriod: Speed) :
            this(minPeriod.convertValue(SpeedUnit.MetrePerSec))

    override fun shouldCheck(
        current: LayerCheckState,
        previous: LayerCheckState
    ): Boolean {
        // The bound is inclusive, so with a threshold of 5 a speed of exactly 5 passes; the
        // previous state is not used.
        return current.speed >= metrePerSecond
    }
}
