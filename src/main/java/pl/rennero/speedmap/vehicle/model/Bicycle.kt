package pl.rennero.speedmap.vehicle.model

/**
 * Bicycle. No other info at the moment.
 */
object Bicycle : TransportType()
