package pl.rennero.speedmap.location.model

/**
 * Indicate location need to be replaced.
 */
object PlaceholderLocation : Location()
