package pl.rennero.speedmap.vehicle.model

/**
 * Basic car data. By default the trailers list is empty.
 */
data class Car(
        override val vehicleModel: TruckModel = TruckModel(),
        override val trailersModels: List<TrailerModel> = listOf()
) : TransportType(), Vehicle
