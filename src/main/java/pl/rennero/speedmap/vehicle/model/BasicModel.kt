package pl.rennero.speedmap.vehicle.model

import pl.rennero.speedmap.common.Length
import pl.rennero.speedmap.common.Weight

/**
 * Basic dimensions, weight and axle data of a vehicle model
 */
interface BasicModel {
    val weight: Weight
    val length: Length
    val height: Length
    val width: Length
    /**
     * Counts are plain Ints; TrailerModel treats zero or below as unset.
     */
    val nrOfAxles: Int
    val nrOfTires: Int
}
