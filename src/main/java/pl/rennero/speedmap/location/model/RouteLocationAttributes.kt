/*
 * An immutable holder of an optional location type; EMPTY has no type.
 */
package pl.rennero.speedmap.location.model

data class RouteLocationAttributes(
    val type: LocationType? = null
) {
    /**
     * Returns a new instance and leaves the receiver unchanged.
     */
    fun withType(type: LocationType?): RouteLocationAttributes = copy(type = type)

    companion object {
        @JvmStatic
        val EMPTY = RouteLocationAttributes()
    }
}
