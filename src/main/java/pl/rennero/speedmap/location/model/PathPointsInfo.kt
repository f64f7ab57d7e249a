/*
 * Sealed base for per-point info looked up by index, where null means no info.
 */
package pl.rennero.speedmap.location.model

sealed class PathPointsInfo {
    abstract operator fun get(index: Int): PathPointInfo?
    abstract fun isNotEmpty(): Boolean
}
