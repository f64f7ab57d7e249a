/*
 * Point info stored sparsely by index, so absent indexes yield null.
 */
package pl.rennero.speedmap.location.model

data class RandomAccessPathPointsInfo(val infos: Map<Int, PathPointInfo>) : PathPointsInfo() {
    override fun get(index: Int): PathPointInfo? {
        return infos[index]
    }

    override fun isNotEmpty(): Boolean {
        // True when at least one index has an entry.
        return infos.isNotEmpty()
    }
}
