package pl.rennero.speedmap.routing.model

import java.util.Date
import pl.rennero.speedmap.vehicle.model.Car
import pl.rennero.speedmap.vehicle.model.HazardousType
import pl.rennero.speedmap.vehicle.model.TransportType

/**
 * The main class containing all options for routing
 */
@Suppress("HardCodedStringLiteral")
data class RoutingOptions(
    val alternatives: Int = 0,
    val transportType: TransportType = Car(),
    val routingType: RoutingType = RoutingType.Fastest,
    val restrictions: RoutingRestrictions = RoutingRestrictions(),
    val departure: Date? = null,
    val hazardous: Set<HazardousType> = setOf(),
    val tunnelCategory: TunnelCategory = TunnelCategory.None
)
