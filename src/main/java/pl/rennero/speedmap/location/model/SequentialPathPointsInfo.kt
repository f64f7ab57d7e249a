/*
 * Point info listed per index, where null entries mean no info.
 */
package pl.rennero.speedmap.location.model

data class SequentialPathPointsInfo(
    val infos: List<PathPointInfo?>,
) : PathPointsInfo() {
    override fun isNotEmpty(): Boolean {
        // A list holding only nulls counts as empty.
        return infos.any { it != null }
    }

    override fun get(index: Int): PathPointInfo? {
        // An index beyond the list throws instead of returning null.
        return infos[index]
    }
}
