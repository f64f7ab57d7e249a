/*
 * A location with an optional label, a position, and optional address and place data; Java callers
 * may omit the trailing optional arguments.
 */
package pl.rennero.speedmap.location.model

data class DefinedLocation @JvmOverloads constructor(
    override val label: String?,
    val position: Position,
    val address: String? = null,
    val data: PlaceData? = null
) : Location(), Labeled
