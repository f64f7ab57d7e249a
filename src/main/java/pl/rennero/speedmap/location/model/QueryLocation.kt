/*
 * A location identified only by a label string, exposed through Labeled.
 */
package pl.rennero.speedmap.location.model

data class QueryLocation(override val label: String) : Location(), Labeled {
}
