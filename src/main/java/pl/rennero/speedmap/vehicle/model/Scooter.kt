package pl.rennero.speedmap.vehicle.model

/**
 * Scooter - no other info at the moment.
 */
object Scooter : TransportType()
