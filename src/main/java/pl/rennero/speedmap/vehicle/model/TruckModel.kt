/*
 * Holds a truck's size, weight, axle, tyre and emission data, with every property defaulting to
 * zero, EmissionType.None or TruckType.Truck so callers can set any subset.
 */
package pl.rennero.speedmap.vehicle.model

import pl.rennero.speedmap.common.Length
import pl.rennero.speedmap.common.Weight
import pl.rennero.speedmap.common.ZERO_METRE
import pl.rennero.speedmap.common.ZERO_TONNE

data class TruckModel(
    override val weight: Weight = ZERO_TONNE,
    override val length: Length = ZERO_METRE,
    override val height: Length = ZERO_METRE,
    val heightAbove1stAxle: Length = ZERO_METRE,
    override val width: Length = ZERO_METRE,
    override val nrOfAxles: Int = 0,
    override val nrOfTires: Int = 0,
    val loadPerAxle: Weight = ZERO_TONNE,
    val emissionType: EmissionType = EmissionType.None,
    val type: TruckType = TruckType.Truck
) : BasicModel
