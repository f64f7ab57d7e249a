package pl.rennero.speedmap.location.model

/**
 * Any point of a route: a location or a location wrapped with route data.
 */
interface BaseLocation
