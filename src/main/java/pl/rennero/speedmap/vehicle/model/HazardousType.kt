/*
 * Defines eleven fixed categories of hazardous goods, ending in Other.
 */
package pl.rennero.speedmap.vehicle.model

enum class HazardousType { Explosive, Gas, Flammable, Combustible, Organic, Poison, RadioActive, Corrosive, PoisonousInhalation, HarmfulToWater, Other }
