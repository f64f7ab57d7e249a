/*
 * Marks a type that carries a text label, which may be null.
 */
package pl.rennero.speedmap.location.model

interface Labeled {
    val label: String?
}
