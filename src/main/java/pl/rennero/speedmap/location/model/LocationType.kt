/*
 * A marker interface with no members; implementations such as the name-based custom type identify
 * a location's kind.
 */
package pl.rennero.speedmap.location.model

interface LocationType
