package pl.rennero.speedmap.routing.model

/**
 * Used for enum booleans
 */
interface BooleanEnum {
    /**
     * Boolean value each constant maps to, as in Restriction and RouteRestrictionsPenalty.
     */
    val truly: Boolean
}
