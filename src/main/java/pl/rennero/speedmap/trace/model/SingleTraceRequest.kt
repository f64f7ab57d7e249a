package pl.rennero.speedmap.trace.model

import pl.rennero.speedmap.location.model.PathPoints
import pl.rennero.speedmap.location.model.PathPointsInfo

/**
 * Wrapper class for a single trace request.
 *
 * @param path all points for tracing
 * @param info info about the traced path
 *
 * @property version of data schema
 */
data class SingleTraceRequest(
        val path: PathPoints,
        val info: PathPointsInfo
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    val version = "1.5.0"

    companion object {
        const val EXTRAS_KEY = "SingleTraceRequest"
    }
}
