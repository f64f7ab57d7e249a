/*
 * An abstract base for concrete locations that adds no members to BaseLocation.
 */
package pl.rennero.speedmap.location.model

abstract class Location : BaseLocation
