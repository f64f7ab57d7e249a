/*
 * Wraps a typed location with an optional label and optional route attributes.
 */
package pl.rennero.speedmap.location.model

data class RouteLocation<T : Location>(
    val label: String? = null,
    val location: T,
    val attributes: RouteLocationAttributes? = null
) : BaseLocation {
    constructor(location: T) : this(null, location, null)
}
