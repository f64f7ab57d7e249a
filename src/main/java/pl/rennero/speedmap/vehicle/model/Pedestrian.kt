package pl.rennero.speedmap.vehicle.model

/**
 * Pedestrian - no other info at the moment.
 */
object Pedestrian : TransportType()
