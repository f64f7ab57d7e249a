/*
 * Groups a place's contacts, categories and attributes, each defaulting to an empty list.
 */
package pl.rennero.speedmap.location.model

data class PlaceData(
    val contacts: List<KeyValue> = emptyList(),
    val categories: List<String> = emptyList(),
    val attributes: List<KeyValue> = emptyList(),
)
