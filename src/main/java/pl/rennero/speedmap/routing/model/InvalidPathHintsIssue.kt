/*
 * Reports a path-hint count mismatch and puts both counts in its message.
 */
package pl.rennero.speedmap.routing.model

data class InvalidPathHintsIssue(val pathsCount: Int, val expectedPathsCount: Int) : RoutingRequestIssue(
    "invalid number of paths, provided $pathsCount, expected exactly $expectedPathsCount"
) {
}
