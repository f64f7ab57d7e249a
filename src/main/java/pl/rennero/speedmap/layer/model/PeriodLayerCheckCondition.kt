/*
 * Throttles layer checks so that one runs only after enough time has passed since the previous
 * check state, with the minimum gap held in milliseconds.
 */
package pl.rennero.speedmap.layer.model

import pl.rennero.speedmap.common.Time
import pl.rennero.speedmap.common.TimeUnit

data class PeriodLayerCheckCondition(
    val minPeriodInMillis: Float
) : LayerCheckCondition {

    constructor(minPeriod: Time = DEFAULT_REFRESH_MIN_PERIOD) :
            this(minPeriod.convertValue(TimeUnit.Millisecond))

    override fun shouldCheck(
        current: LayerCheckState,
        previous: LayerCheckState
    ): Boolean {
        // With the default of ten seconds the threshold is 10000, and times that differ by exactly
        // 10000 pass.
        return timeDifference(current, previous) >= minPeriodInMillis
    }

    companion object {
        val DEFAULT_REFRESH_MIN_PERIOD = Time(10.0f, TimeUnit.Second)

        @JvmStatic
        fun timeDifference(current: LayerCheckState, previous: LayerCheckState): Long =
            current.time - previous.time
    }
}
