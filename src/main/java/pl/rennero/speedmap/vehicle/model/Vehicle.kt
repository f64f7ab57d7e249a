/*
 * Exposes a vehicle as one TruckModel plus a list of TrailerModel entries.
 */
package pl.rennero.speedmap.vehicle.model

interface Vehicle {
    val trailersModels: List<TrailerModel>
    val vehicleModel: TruckModel
}
