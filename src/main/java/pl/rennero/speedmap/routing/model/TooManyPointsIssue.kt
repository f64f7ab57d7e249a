/*
 * A routing request issue whose message adds plain and path points against the allowed maximum,
 * e.g. 3 and 10 against 12 reads "provided 13".
 */
package pl.rennero.speedmap.routing.model

data class TooManyPointsIssue(val pointsCount: Int, val pathsPointsCount: Int, val maxPointsCount: Int) : RoutingRequestIssue(
    "too many points, provided ${pointsCount + pathsPointsCount} ($pointsCount points, $pathsPointsCount path points), allowed at most $maxPointsCount"
) {
}
