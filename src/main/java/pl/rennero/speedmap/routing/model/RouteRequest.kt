/*
 * Holds one route request's points, optional per-leg path hints and options. isValid collects
 * every rule the request breaks rather than stopping at the first.
 */
package pl.rennero.speedmap.routing.model

import pl.rennero.speedmap.location.model.BaseLocation
import pl.rennero.speedmap.location.model.PathPoints

data class RouteRequest(
    val points: List<BaseLocation>? = null,
    val paths: List<PathPoints>? = null,
    val options: RoutingOptions? = null
) {
    val version: String = "1.5.0"

    /**
     * Returns an empty list when the request passes, and null points or paths count as zero.
     */
    fun isValid(): MutableList<RoutingRequestIssue> {
        val result = mutableListOf<RoutingRequestIssue>()
        val pathsPointsCount = paths?.sumOf { it.points.size } ?: 0
        val pointsCount = points?.size ?: 0

        // Example: 3 points plus paths of 1000 and 1200 points gives 2203 > 2000, so a
        // TooManyPointsIssue is added.
        if (pointsCount + pathsPointsCount > MAX_TOTAL_POINTS_COUNT)
            result.add(TooManyPointsIssue(pointsCount, pathsPointsCount, MAX_TOTAL_POINTS_COUNT))
        // one path is expected between each pair of consecutive points
        if (paths != null && paths.size != pointsCount - 1)
            // Example: 3 points need exactly 2 paths, and without points any non-null paths list
            // mismatches the expected -1.
            result.add(InvalidPathHintsIssue(paths.size, pointsCount - 1))
        return result
    }

    companion object {
        const val EXTRAS_KEY: String = "RouteRequest"
        const val MAX_TOTAL_POINTS_COUNT: Int = 2000
    }
}
