package pl.rennero.speedmap.vehicle.model

import java.util.UUID

/**
 * Basic truck data with trailers models.
 */
data class Truck(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "",
        override val vehicleModel: TruckModel = TruckModel(),
        override val trailersModels: List<TrailerModel> = listOf()
) : TransportType(), Vehicle
