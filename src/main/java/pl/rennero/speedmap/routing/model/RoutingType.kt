/*
 * Optimisation goal for a route: fastest, shortest or a balance.
 */
package pl.rennero.speedmap.routing.model

enum class RoutingType {
    Fastest,
    Shortest,
    Balanced
}
