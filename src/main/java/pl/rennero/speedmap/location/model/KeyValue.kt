/*
 * A plain pair of a string key and a string value, compared by value.
 */
package pl.rennero.speedmap.location.model

data class KeyValue(val key: String, val value: String)
