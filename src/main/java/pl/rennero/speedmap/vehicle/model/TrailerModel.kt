/*
 * Holds a trailer's weight, size and axle and tire counts, all defaulting to zero, and checks
 * whether any is set.
 */
package pl.rennero.speedmap.vehicle.model

import pl.rennero.speedmap.common.Length
import pl.rennero.speedmap.common.Weight
import pl.rennero.speedmap.common.ZERO_METRE
import pl.rennero.speedmap.common.ZERO_TONNE

data class TrailerModel(
        override val weight: Weight = ZERO_TONNE,
        override val length: Length = ZERO_METRE,
        override val height: Length = ZERO_METRE,
        override val width: Length = ZERO_METRE,
        override val nrOfAxles: Int = 0,
        override val nrOfTires: Int = 0
) : BasicModel {

    /**
     * True only when all four measures fail isValid and both counts are zero or below.
     */
    fun isEmpty(): Boolean = !weight.isValid() && !length.isValid() && !height.isValid()
            && !width.isValid() && nrOfAxles <=0 && nrOfTires <= 0

}
