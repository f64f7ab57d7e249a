/*
 * Lists the two kinds a TruckModel can be; TruckModel defaults to Truck.
 */
package pl.rennero.speedmap.vehicle.model

enum class TruckType {
    Truck,
    Tractor
}
