/*
 * Sealed base for request problems, where each subtype passes a readable message.
 */
package pl.rennero.speedmap.routing.model

sealed class RoutingRequestIssue(val message: String) {
}
