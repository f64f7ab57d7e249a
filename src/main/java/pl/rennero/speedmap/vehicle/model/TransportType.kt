package pl.rennero.speedmap.vehicle.model

/**
 * Basic transport types.
 */
sealed class TransportType
