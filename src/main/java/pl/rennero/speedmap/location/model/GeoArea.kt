/*
 * A region that answers whether a given position lies inside it.
 */
package pl.rennero.speedmap.location.model

interface GeoArea {
    fun contains(position: Position): Boolean
}
