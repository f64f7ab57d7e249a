package pl.rennero.speedmap.location.model

/**
 * Indicate the current position of the device.
 */
object CurrentLocation : Location()
