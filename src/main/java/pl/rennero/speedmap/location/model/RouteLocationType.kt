/*
 * A fixed set of route stop kinds, usable wherever a LocationType is expected.
 */
package pl.rennero.speedmap.location.model

enum class RouteLocationType : LocationType {
    PetrolStation, CarWash, Service, BorderCrossing, Deposit, Duty, Ferry, Parking,
    Load, Unload, TotalTranshipment,
    StartStop, Via
}
