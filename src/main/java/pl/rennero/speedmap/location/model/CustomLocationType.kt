/*
 * A location type identified only by a free-form name, compared by value.
 */
package pl.rennero.speedmap.location.model

data class CustomLocationType(val name: String) : LocationType
