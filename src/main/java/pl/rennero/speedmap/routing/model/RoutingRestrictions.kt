/*
 * Per-feature allow/avoid choices plus how strictly they apply. The defaults avoid HOV lanes, dirt
 * roads and difficult turns, allow everything else, and use the Strict penalty.
 */
package pl.rennero.speedmap.routing.model

data class RoutingRestrictions(
    val ferry: Restriction = Restriction.Allow,
    val shuttleTrain: Restriction = Restriction.Allow,
    val payments: Restriction = Restriction.Allow,
    val highways: Restriction = Restriction.Allow,
    val tunnels: Restriction = Restriction.Allow,
    val hov: Restriction = Restriction.Avoid,
    val seasonalClosures: Restriction = Restriction.Allow,
    val dirtRoad: Restriction = Restriction.Avoid,
    val difficultTurns: Restriction = Restriction.Avoid,
    val parks: Restriction = Restriction.Allow,
    val routeRestrictionsPenalty: RouteRestrictionsPenalty = RouteRestrictionsPenalty.Strict
) {
}
