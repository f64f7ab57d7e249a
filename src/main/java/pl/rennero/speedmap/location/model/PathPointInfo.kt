/*
 * Holds an optional label and optional key-value attributes for one path point.
 */
package pl.rennero.speedmap.location.model

data class PathPointInfo(
    val label: String? = null,
    val attributes: List<KeyValue>? = null,
)
